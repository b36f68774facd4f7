package dev.dorravo.launcher.auth

import kotlinx.serialization.Serializable

/** Session request body; `username` is optional. */
@Serializable
data class TgSessionRequest(
    val mode: String,
    val username: String? = null,
)
