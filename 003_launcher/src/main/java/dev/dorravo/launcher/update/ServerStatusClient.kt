package dev.dorravo.launcher.update

import dev.dorravo.launcher.http.ApiClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Fetches the live Minecraft status from the Website (`GET /api/status`).
 */
class ServerStatusClient(
    private val websiteUrl: String,
    private val client: HttpClient = ApiClient.getClient(),
) {
    /** Returns status or "offline" on any error (network/parsing). */
    suspend fun fetch(): ServerStatus = try {
        // Unparseable bodies throw here and also become offline.
        client.get("$websiteUrl/api/status").body<ServerStatus>()
    } catch (e: Exception) {
        // Defaults give online=false and zero players for any failure.
        ServerStatus() // offline = default
    }
}
