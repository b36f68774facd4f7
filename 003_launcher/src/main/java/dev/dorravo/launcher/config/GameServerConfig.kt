/*
 * Serializable server settings with defaults, which address() turns into a connect string.
 */
package dev.dorravo.launcher.config

import kotlinx.serialization.Serializable

@Serializable
data class GameServerConfig(
    val name: String = "Horizon Frontier",
    val host: String = "game.server.example",
    val port: Int = 25565,
    val autoAdd: Boolean = true,
    val autoConnect: Boolean = false
) {
    /**
     * Port 25565 gives the bare host; port 25570 gives "game.server.example:25570".
     */
    fun address(): String = if (port == 25565) host else "$host:$port"
}
