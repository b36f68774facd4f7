/*
 * Turns Modrinth links and version listings into what to install. parseLink sorts a trimmed HTTPS
 * link into a project page or a direct .mrpack archive, and rejects anything else with
 * IllegalArgumentException. selectVersion filters versions through isSupported and the instance's
 * game version, loader and release type. getPrimaryFile then picks the archive to download from
 * the chosen version. Nothing is kept between calls.
 */
package dev.dorravo.launcher.modrinth

import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.loader.LoaderType
import java.net.URI

object ModrinthResolver {
    @JvmStatic
    fun parseLink(value: String): ModrinthInstallSource {
        val uri = URI(value.trim())
        require(
            uri.scheme.equals("https", ignoreCase = true) &&
                uri.host != null,
        ) { "An HTTPS link is required" }
        // Links that carry user info or an explicit port are refused, even on an accepted host.
        require(uri.userInfo == null && uri.port == -1) { "Unsupported link" }
        val hostName = uri.host.lowercase()
        val segments = uri.path.trim('/').split('/').filter(String::isNotBlank)
        // Other Modrinth pages fall through to the direct .mrpack check below.
        if (hostName == "modrinth.com" || hostName == "www.modrinth.com") {
            // Only /modpack/<slug> or /modpack/<slug>/version/<id> match. For example,
            // /modpack/abc/version/x1 gives slug abc and version x1, while /modpack/abc/changelog
            // falls through.
            if (segments.size in 2..4 && segments[0] == "modpack" &&
                (segments.size == 2 || segments.size == 4 && segments[2] == "version")
            ) {
                return ModrinthInstallSource.ProjectSource(
                    slug = segments[1],
                    versionId = segments.getOrNull(3),
                )
            }
        }
        require(uri.path.endsWith(".mrpack", ignoreCase = true)) {
            "Only .mrpack links are supported"
        }
        return ModrinthInstallSource.ArchiveSource(uri.toString())
    }

    /**
     * Prefers a file flagged primary among the valid archives, else takes the first valid one, and
     * throws IllegalStateException when none qualify.
     */
    @JvmStatic
    fun getPrimaryFile(detail: ModrinthVersionDetail): ModrinthVersionFile = detail.files
        .filter(::isValidMrpackFile)
        .let { files ->
            files.firstOrNull { it.primary } ?: files.firstOrNull()
        }
        ?: error("This version has no HTTPS .mrpack file with a hash")

    @JvmStatic
    private fun isValidMrpackFile(file: ModrinthVersionFile): Boolean = file.filename.endsWith(".mrpack", true) &&
        file.url.startsWith("https://") &&
        (file.hashes["sha1"] != null || file.hashes["sha512"] != null)

    @JvmStatic
    fun isSupported(detail: ModrinthVersionDetail): Boolean {
        if (detail.gameVersions.isEmpty()) return false
        if (detail.environment in setOf("server_only", "dedicated_server_only")) return false
        // Unrecognised loaders are ignored, so one recognised loader is enough.
        val loaders = detail.loaders.filter {
            it in setOf("fabric", "forge", "neoforge", "minecraft", "vanilla")
        }
        if (loaders.isEmpty()) return false
        if (detail.files.none(::isValidMrpackFile)) return false
        return true
    }

    @JvmStatic
    fun isRelease(detail: ModrinthVersionDetail): Boolean = detail.versionType == "release"

    fun selectVersion(
        instance: LauncherInstance,
        versions: List<ModrinthVersionDetail>,
    ): ModrinthVersionDetail? {
        // Loader types without a Modrinth id are matched as minecraft.
        val loader = instance.loaderType.modrinthLoaderId() ?: "minecraft"
        // The newest match wins by comparing datePublished as text, with a missing date counting
        // as empty; the result is null when nothing passes.
        return versions
            .asSequence()
            .filter(::isSupported)
            .filter { detail ->
                detail.gameVersions.contains(instance.mcVersion) &&
                    (detail.loaders.contains(loader) ||
                        instance.loaderType == LoaderType.VANILLA &&
                        detail.loaders.contains("vanilla"))
            }
            .filter { it.versionType == "release" }
            .maxByOrNull { it.datePublished.orEmpty() }
    }
}
