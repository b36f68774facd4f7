/*
 * Decoded reply to starting a password reset: only mode is required, and absent fields default to
 * null.
 */
package dev.dorravo.launcher.auth

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetStartResponse(
    val mode: String,
    val message: String? = null,
    val code: String? = null,
    val botUsername: String? = null,
    val deepLink: String? = null,
    val expiresAt: Long? = null,
    val username: String? = null
)
