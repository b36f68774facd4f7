/*
 * Fetches the SHA-1 published beside a URL in its ".sha1" sidecar. Returns null on a request
 * failure, a non-success status, an unreadable body or a malformed hash.
 */
package dev.dorravo.launcher.download

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

object Sha1Fetcher {

    suspend fun fetchSha1(client: HttpClient, url: String): String? {
        val pointer = runCatching {
            client.get("$url.sha1")
        }.getOrNull() ?: return null
        if (!pointer.status.isSuccess()) return null
        val body = runCatching { pointer.bodyAsText() }.getOrNull() ?: return null
        // The sidecar may hold "<hash> <filename>"; only the hash part is kept
        val sha = body.trim().substringBefore(' ').trim()
        // Only exactly 40 hex digits pass, so "abc" or a 64-digit SHA-256 yields null.
        return sha.takeIf { it.matches(SHA1_PATTERN) }
    }

    private val SHA1_PATTERN = Regex("^[0-9a-fA-F]{40}$")
}
