/*
 * Serializable request body carrying only the new password as plain text.
 */
package dev.dorravo.launcher.auth

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val password: String,
)
