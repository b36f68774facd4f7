/*
 * Carries a code, a bot username and an expiry as one kotlinx-serializable value.
 */
package dev.dorravo.launcher.telegram

import kotlinx.serialization.Serializable

@Serializable
data class LinkCodeResponse(
    val code: String,
    val botUsername: String,
    val expiresAt: Long
)
