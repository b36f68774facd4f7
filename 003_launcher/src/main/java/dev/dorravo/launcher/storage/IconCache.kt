/*
 * Keeps downloaded icon bytes on disk, one file per URL, and treats a file as fresh while its
 * modification time is under 24 hours old. loadIcon returns a fresh copy if one exists, otherwise
 * fetches through ApiClient and stores the bytes, and falls back to a stale copy if that fails;
 * peekCached reads only fresh copies and never touches the network.
 */
package dev.dorravo.launcher.storage

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.http.ApiClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.readBytes

/** 24h cache of `iconUrl` bytes under the cacheDir, keyed by the URL. */
object IconCache {
    private val cacheTtlMs = 24L * 60L * 60L * 1000L

    private fun iconFile(url: String): Path {
        // Hex SHA-256 of the URL gives a 64-character name of only 0-9 and a-f, so any URL becomes
        // a valid file name.
        val safe = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return LauncherPaths.cacheDir / "icons" / "$safe.png"
    }

    private fun readCached(url: String, includeStale: Boolean): ByteArray? {
        val file = iconFile(url)
        if (!file.exists()) return null
        val fresh = runCatching {
            System.currentTimeMillis() - file.getLastModifiedTime().toMillis() < cacheTtlMs
        }.getOrDefault(true)
        if (!fresh && !includeStale) return null
        return runCatching { file.readBytes() }.getOrNull()
    }

    /** Already-cached bytes only (no network). */
    fun peekCached(url: String): ByteArray? = readCached(url, includeStale = false)

    /** Cached if fresh; else fetched & stored. On failure, any cached
     *  bytes (even stale) are preferred over null. */
    suspend fun loadIcon(url: String): ByteArray? {
        peekCached(url)?.let { return it }
        val fetched = runCatching {
            val res = ApiClient.getClient().get { url(url); method = HttpMethod.Get }
            val bytes: ByteArray = res.body()
            val file = iconFile(url)
            file.parent?.createDirectories()
            SafeFileStore.writeBytes(file, bytes, false)
            bytes
        }.getOrNull()
        // A failed write also yields null here, even if bytes were fetched, so the stale copy is
        // returned instead.
        return fetched ?: readCached(url, includeStale = true)
    }
}
