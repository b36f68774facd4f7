/*
 * Maps launcher flags to one home-screen action. The branches are checked in order, so a running
 * game or busy state outranks the sign-in, pack, runtime and update checks.
 */
@file:JvmName("HomeActionStateKt")

package dev.dorravo.launcher.ui

fun resolveHomeAction(
    authenticated: Boolean,
    hasPack: Boolean,
    runtimeReady: Boolean,
    hasUpdate: Boolean,
    busy: Boolean,
    gameRunning: Boolean,
): HomeActionState =
    when {
        gameRunning -> HomeActionState.RUNNING
        busy -> HomeActionState.BUSY
        !authenticated -> HomeActionState.SIGN_IN
        !hasPack -> HomeActionState.CHOOSE_PACK
        !runtimeReady -> HomeActionState.PREPARE
        hasUpdate -> HomeActionState.UPDATE
        else -> HomeActionState.PLAY
    }
