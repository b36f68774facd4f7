/*
 * Carries a username and password as a kotlinx-serializable login payload.
 */
package dev.dorravo.launcher.auth

import kotlinx.serialization.Serializable

@Serializable
data class LauncherLoginRequest(
    val username: String,
    val password: String,
)
