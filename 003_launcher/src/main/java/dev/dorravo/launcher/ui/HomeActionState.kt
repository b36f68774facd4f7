/*
 * Lists the home-screen actions that resolveHomeAction chooses between by priority.
 */
package dev.dorravo.launcher.ui

enum class HomeActionState {
    SIGN_IN,
    CHOOSE_PACK,
    PREPARE,
    UPDATE,
    PLAY,
    BUSY,
    RUNNING,
}
