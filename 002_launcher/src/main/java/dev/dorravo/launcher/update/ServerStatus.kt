/*
 * Every field has a default, so decoded input lacking fields yields offline, empty host and port
 * 25565.
 */
package dev.dorravo.launcher.update

import kotlinx.serialization.Serializable

@Serializable
data class ServerStatus(
    val online: Boolean = false,
    val host: String = "",
    val port: Int = 25565,
    val players: ServerPlayers = ServerPlayers(),
    val latency: Long? = null
) {
    companion object
}
