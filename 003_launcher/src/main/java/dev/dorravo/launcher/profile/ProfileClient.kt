/*
 * Fetches one player profile by name over HTTP, decoding a successful body into a snapshot,
 * mapping 404 to null and throwing on other failures.
 */
package dev.dorravo.launcher.profile

import dev.dorravo.launcher.http.ApiClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import java.net.URLEncoder
import kotlin.text.Charsets

class ProfileClient private constructor(private val baseUrl: String, private val httpClient: HttpClient) {

    constructor(baseUrl: String) : this(baseUrl, ApiClient.getClient())

    suspend fun fetchProfile(name: String): PlayerProfileSnapshot? {
        // Trimmed, then form-encoded, so a name with spaces or slashes stays a single path
        // segment.
        val encoded = URLEncoder.encode(name.trim(), Charsets.UTF_8)
        val url = "${baseUrl.trimEnd('/')}/api/profile/$encoded"
        val response = httpClient.get(url)
        // A 404 means no such profile and yields null; any other failure status throws
        // IllegalStateException.
        return when {
            response.status.value == 404 -> null
            response.status.isSuccess() -> response.body()
            else -> error("Profile HTTP ${response.status.value}")
        }
    }
}
