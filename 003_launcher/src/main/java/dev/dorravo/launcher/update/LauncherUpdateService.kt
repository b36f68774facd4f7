/*
 * Fetches the website's launcher release listing, decides whether it is newer than the built-in
 * version 3.7.0, and picks a download asset for this OS and install channel. checkForUpdate drives
 * the flow: it keeps only assets with a 64-digit hex SHA-256 and the website's origin, then passes
 * them to pickAsset, applyModeFor and windowsInstallerFallback. Versions are ordered by
 * splitVersion and compareParts, which turn strings into integer lists and compare them with
 * missing parts counted as zero. The companion functions hold no state.
 */
package dev.dorravo.launcher.update

import dev.dorravo.launcher.http.ApiClient
import dev.dorravo.launcher.http.OriginChecker
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Vergleicht die eigene Launcher-Version mit `/api/launcher/releases` der Website und wählt
 * das passende Asset der aktuellen Plattform + Installations-Kanal.
 */
class LauncherUpdateService(
    private val websiteUrl: String,
    private val client: HttpClient = ApiClient.getClient(),
    private val channel: InstallChannel = InstallChannelDetector.detect(),
) {
    /**
     * Returns null when the listing has no version, is unavailable or blank, is not newer, or no
     * filtered asset fits; failures from client.get or body are not caught here.
     */
    suspend fun checkForUpdate(): LauncherUpdateInfo? {
        val response = client.get("$websiteUrl/api/launcher/releases")
        val releases: LauncherReleaseResponse = response.body()
        val remote = releases.version ?: return null
        if (!releases.available || remote.isBlank()) return null
        // Example: "3.7.1" splits to [3,7,1] against [3,7,0] and counts as newer; "3.7.0-beta" has
        // an equal core but a prerelease only on the remote side, so it ranks lower and yields
        // null.
        if (!isNewer(remote, "3.7.0")) return null

        // Assets with a malformed hash or a URL on another origin are dropped here, so selection
        // and the installer fallback only ever see the remaining ones.
        val validAssets = releases.assets.orEmpty().filter { asset ->
            SHA256_HEX.matches(asset.sha256) && OriginChecker.isSameOrigin(websiteUrl, asset.url)
        }
        val asset = pickAsset(validAssets, channel) ?: return null
        return LauncherUpdateInfo(
            currentVersion = "3.7.0",
            remoteVersion = remote,
            asset = asset,
            releasedAt = releases.releasedAt.orEmpty(),
            channel = channel,
            applyMode = applyModeFor(asset, channel),
            fallbackAsset = windowsInstallerFallback(validAssets, asset),
        )
    }

    companion object {
        /**
         * Wählt das Release-Asset, das zur aktuellen Plattform passt.
         */
        fun pickAsset(
            assets: List<LauncherReleaseAsset>,
            channel: InstallChannel = InstallChannelDetector.detect(),
        ): LauncherReleaseAsset? {
            // Any OS name that matches none of the three patterns is treated as Windows.
            val os = System.getProperty("os.name").lowercase()
            val currentPlatform = when {
                os.contains("win") -> "windows"
                os.contains("mac") -> "macos"
                os.contains("linux") -> "linux"
                else -> "windows"
            }

            // If no asset names the current platform, every asset stays a candidate.
            val candidates = assets.filter { it.platform.equals(currentPlatform, ignoreCase = true) }
                .ifEmpty { assets }

            // The order of preferredAssetIds sets priority: each id is tried as an exact id, then
            // as a filename substring without its windows- or linux- prefix, so "windows-portable"
            // also matches a file containing "portable".
            for (preferredId in InstallChannelDetector.preferredAssetIds(channel)) {
                candidates.firstOrNull { it.id.equals(preferredId, ignoreCase = true) }?.let { return it }
                candidates.firstOrNull { it.filename.contains(preferredId.replace("windows-", "").replace("linux-", ""), ignoreCase = true) }?.let { return it }
            }
            // Without a preferred match, the first ZIP wins, else the first candidate, else null
            // on an empty list.
            return candidates.firstOrNull { it.filename.endsWith(".zip", ignoreCase = true) }
                ?: candidates.firstOrNull()
        }

        /** Bei Portable (ZIP): optionaler Inno-Installer aus den übrigen Assets. */
        fun windowsInstallerFallback(
            assets: List<LauncherReleaseAsset>,
            primary: LauncherReleaseAsset,
        ): LauncherReleaseAsset? {
            val primaryId = primary.id.lowercase()
            val primaryFile = primary.filename.lowercase()
            // Only a portable primary (id windows-portable, or a ZIP whose name contains
            // "portable") gets a fallback.
            if (primaryId != "windows-portable" &&
                !(primaryFile.endsWith(".zip") && primaryFile.contains("portable"))
            ) {
                return null
            }
            return assets.firstOrNull { asset ->
                asset.id.equals(primary.id, ignoreCase = true).not() &&
                    (asset.id.lowercase() == "windows-installer" ||
                        (asset.filename.lowercase().endsWith(".exe") &&
                            asset.filename.lowercase().contains("setup")))
            }
        }

        fun applyModeFor(asset: LauncherReleaseAsset, channel: InstallChannel): UpdateApplyMode {
            val id = asset.id.lowercase()
            val file = asset.filename.lowercase()
            // Branch order decides overlaps: "app.deb" gives OPEN_PACKAGE, while "app.appimage"
            // matches no earlier test and ends as TREE_REPLACE.
            return when {
                id == "windows-installer" || (file.endsWith(".exe") && file.contains("setup")) ->
                    UpdateApplyMode.INNO_SILENT
                id == "linux-deb" || (file.contains("deb") && !file.contains("appimage")) ->
                    UpdateApplyMode.OPEN_PACKAGE
                id == "macos-dmg" || file.contains("dmg") ->
                    UpdateApplyMode.TREE_REPLACE
                // Portable / AppImage / andere → inneren Baum austauschen
                channel == InstallChannel.LINUX_DEB && id.contains("deb") ->
                    UpdateApplyMode.OPEN_PACKAGE
                else -> UpdateApplyMode.TREE_REPLACE
            }
        }

        fun isNewer(remote: String, local: String): Boolean = compareVersions(remote, local) > 0

        /** True, wenn remote eine höhere Major-Version hat oder bei gleicher Major mindestens zwei Minor-Versionen voraus ist. */
        fun isSeverelyOutdated(remote: String, local: String): Boolean {
            // Only the core numbers count; prerelease parts are ignored. Example: "3.9.0" against
            // "3.7.5" gives true, "3.8" against "3.7" false.
            val r = splitVersion(remote).first
            val l = splitVersion(local).first
            val rMajor = r.getOrNull(0) ?: 0
            val lMajor = l.getOrNull(0) ?: 0
            if (rMajor != lMajor) return rMajor > lMajor
            val rMinor = r.getOrNull(1) ?: 0
            val lMinor = l.getOrNull(1) ?: 0
            return rMinor - lMinor >= 2
        }

        fun compareVersions(a: String, b: String): Int {
            val (ac, ap) = splitVersion(a)
            val (bc, bp) = splitVersion(b)
            val core = compareParts(ac, bc)
            if (core != 0) return core
            // A version without a prerelease ranks above the same core with one, so "1.2.0" beats
            // "1.2.0-rc1".
            if (ap == null && bp == null) return 0
            if (ap == null) return 1
            if (bp == null) return -1
            return compareParts(ap, bp)
        }

        private fun compareParts(a: List<Int>, b: List<Int>): Int {
            // The shorter list is padded with zeros, so "1.2" equals "1.2.0".
            val len = maxOf(a.size, b.size)
            for (i in 0 until len) {
                val ai = a.getOrElse(i) { 0 }
                val bi = b.getOrElse(i) { 0 }
                val cmp = ai.compareTo(bi)
                if (cmp != 0) return cmp
            }
            return 0
        }

        private val SHA256_HEX = Regex("^[0-9a-fA-F]{64}$")

        private fun splitVersion(version: String): Pair<List<Int>, List<Int>?> {
            // Example: "v2.1.0-rc.3+build5" becomes core "2.1.0" and prerelease "rc.3", giving
            // [2,1,0] and [3].
            val stripped = version.trim().removePrefix("v").substringBefore('+')
            val core = stripped.substringBefore('-')
            val pre = stripped.substringAfter('-', "").takeIf { it.isNotEmpty() }
            return splitVersionNums(core) to pre?.let(::splitVersionNums)
        }

        /**
         * Non-digit characters are stripped per segment and all-letter segments vanish, so "beta"
         * and "alpha" both become an empty list and compare equal.
         */
        private fun splitVersionNums(v: String): List<Int> =
            v.split('.', '-', '_').mapNotNull { it.filter(Char::isDigit).toIntOrNull() }
    }
}
