/*
 * Serializable session reply with a code, bot username, deep link and expiry; username and uuid
 * default to null.
 */
package dev.dorravo.launcher.auth

import kotlinx.serialization.Serializable

@Serializable
data class TgSessionResponse(
    val code: String,
    val botUsername: String,
    val deepLink: String,
    val expiresAt: Long,
    val mode: String,
    val username: String? = null,
    val uuid: String? = null,
)
