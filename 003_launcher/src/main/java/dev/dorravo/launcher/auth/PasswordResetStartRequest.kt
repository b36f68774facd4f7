/*
 * Serializable payload holding only the username for starting a password reset.
 */
package dev.dorravo.launcher.auth

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetStartRequest(
    val username: String,
)
