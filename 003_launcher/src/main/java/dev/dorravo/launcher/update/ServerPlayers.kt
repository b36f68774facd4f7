/*
 * Serializable player counts that default to zero when fields are missing.
 */
package dev.dorravo.launcher.update

import kotlinx.serialization.Serializable

/**
 * ServerStatus embeds this as its players field.
 */
@Serializable
data class ServerPlayers(
    val online: Int = 0,
    val max: Int = 0,
)
