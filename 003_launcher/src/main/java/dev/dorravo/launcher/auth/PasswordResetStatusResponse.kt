/*
 * Decoded password reset status: status is required, and message is null when absent.
 */
package dev.dorravo.launcher.auth

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetStatusResponse(
    val status: String,
    val message: String? = null
)
