package dev.dorravo.launcher.update

import kotlinx.serialization.Serializable

/** Mirrors exactly the response of `GET /api/status` (from the Website). */
@Serializable
data class ServerStatus(
    val online: Boolean = false,
    val host: String = "",
    val port: Int = 25565,
    val motd: String = "",
    val players: ServerPlayers = ServerPlayers(),
    val latency: Long? = null,
)
