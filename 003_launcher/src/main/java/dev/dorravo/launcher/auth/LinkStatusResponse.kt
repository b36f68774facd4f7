/*
 * Serializable link-status payload with a required linked flag and optional account details.
 */
package dev.dorravo.launcher.auth

import kotlinx.serialization.Serializable

/**
 * Every field except linked has a default, so decoding accepts input that omits them.
 */
@Serializable
data class LinkStatusResponse(
    val linked: Boolean,
    val telegramId: Long? = null,
    val username: String? = null,
    val uuid: String? = null,
    val expired: Boolean = false,
)
