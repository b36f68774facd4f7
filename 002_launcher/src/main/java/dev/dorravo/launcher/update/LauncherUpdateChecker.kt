/*
 * Asks the server for the latest launcher release and turns it into update info only when it is
 * newer than the built-in version and has a download asset. checkForUpdate runs one GET, compares
 * versions with compareVersions, then picks an asset using detectPlatform; a null result means
 * there is nothing to offer.
 */
package dev.dorravo.launcher.update

import dev.dorravo.launcher.http.HttpClientFactory
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

class LauncherUpdateChecker(
    private val baseUrl: String,
) {
    private val httpClient: HttpClient = HttpClientFactory.create()

    suspend fun checkForUpdate(): LauncherUpdateInfo? {
        // Nothing here catches request or decoding errors, so they reach the caller.
        val response = httpClient.get("$baseUrl/api/launcher/releases").body<LauncherReleaseResponse>()
        val remoteVersion = response.version
        // An unavailable release or a blank version ends the check with no update.
        if (!response.available || remoteVersion.isNullOrBlank()) {
            return null
        }

        val currentVersion = "2.1.0"
        val isNewer = compareVersions(remoteVersion, currentVersion) > 0
        if (!isNewer) {
            return null
        }

        val assets = response.assets ?: emptyList()
        val platform = detectPlatform()
        // The asset for this platform (case-insensitive) is preferred, then the first listed one;
        // with no assets at all the result is null.
        val asset = assets.firstOrNull { it.platform.equals(platform, ignoreCase = true) }
            ?: assets.firstOrNull()
            ?: return null

        return LauncherUpdateInfo(
            currentVersion = currentVersion,
            remoteVersion = remoteVersion,
            asset = asset,
            releasedAt = response.releasedAt.orEmpty(),
        )
    }

    /**
     * Returns 1 when the first argument is higher. Example: "v2.10-beta" parses to [2,10] because
     * "beta" has no digits, and "2.1.0" parses to [2,1,0]. They differ at index 1, where 10 > 1,
     * so the result is 1.
     */
    private fun compareVersions(version: String, other: String): Int {
        val parse = { value: String ->
            value.trim()
                .removePrefix("v")
                .split('.', '-', '_')
                .mapNotNull { part -> part.filter { it.isDigit() }.toIntOrNull() }
        }
        val current = parse(version)
        val remote = parse(other)
        val maxLength = maxOf(current.size, remote.size)
        for (index in 0 until maxLength) {
            // A missing part counts as 0, so "2.1" equals "2.1.0".
            val currentPart = current.getOrElse(index) { 0 }
            val remotePart = remote.getOrElse(index) { 0 }
            if (currentPart > remotePart) return 1
            if (currentPart < remotePart) return -1
        }
        return 0
    }

    private fun detectPlatform(): String {
        // Any OS name without a known marker falls back to "windows".
        val osName = System.getProperty("os.name").lowercase()
        return when {
            "win" in osName -> "windows"
            "mac" in osName -> "macos"
            "linux" in osName -> "linux"
            else -> "windows"
        }
    }
}
