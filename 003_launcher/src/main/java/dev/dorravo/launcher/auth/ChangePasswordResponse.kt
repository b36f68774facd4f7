/*
 * Serializable reply to a password change; absent fields default to failure with no message.
 */
package dev.dorravo.launcher.auth

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordResponse(
    val ok: Boolean = false,
    val message: String? = null,
)
