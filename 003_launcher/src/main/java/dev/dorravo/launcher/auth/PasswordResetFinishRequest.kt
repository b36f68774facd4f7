/*
 * Serializable payload pairing a reset code with the new password.
 */
package dev.dorravo.launcher.auth

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetFinishRequest(
    val code: String,
    val password: String,
)
