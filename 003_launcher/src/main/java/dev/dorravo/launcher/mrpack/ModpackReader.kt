/*
 * Opens a .mrpack zip, decodes its modrinth.index.json into an MrpackManifest and rejects packs
 * that fail validation before returning them. The checks cover format version 1 for minecraft, a
 * non-blank name, a minecraft dependency, and a loader version for any loader other than vanilla.
 * Each listed file must have a path that stays inside the instance and avoids .hf and saves.
 * Client-relevant files also need an https download and a sha1 or sha512 hash. A failed check
 * throws IllegalArgumentException, and a missing index throws IllegalStateException.
 */
package dev.dorravo.launcher.mrpack

import dev.dorravo.launcher.files.SafePaths
import dev.dorravo.launcher.loader.LoaderType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.nio.file.Path
import java.util.Locale
import java.util.zip.ZipFile
import kotlin.io.path.name

internal object ModpackReader {
    private val json =
        Json {
            // Fields the manifest class does not declare are skipped instead of failing the
            // decode.
            ignoreUnknownKeys = true
        }

    fun readManifest(path: Path): MrpackManifest {
        val manifest =
            ZipFile(path.toFile()).use { zip ->
                val entry =
                    zip.getEntry("modrinth.index.json")
                        ?: error("modrinth.index.json not found in ${path.name}")
                val text =
                    zip.getInputStream(entry).use { input ->
                        // Read one byte past the 16 MiB limit to detect oversized indexes.
                        val bytes = input.readNBytes(16 * 1024 * 1024 + 1)
                        require(bytes.size <= 16 * 1024 * 1024) { "Modpack index is too large" }
                        // Decodes as UTF-8, where malformed bytes become replacement characters
                        // and do not throw.
                        bytes.decodeToString()
                    }
                json.decodeFromString<MrpackManifest>(text)
            }
        require(manifest.formatVersion == 1 && manifest.game == "minecraft") { "Unsupported modpack format" }
        require(manifest.name.isNotBlank()) { "Modpack name is missing" }
        require(
            !manifest.dependencies["minecraft"].isNullOrBlank(),
        ) { "Minecraft version missing from modpack" }
        val (declaredLoader, loaderVersion) = manifest.resolveLoader()
        // A vanilla pack may omit the loader version, but any other loader needs a non-blank one.
        require(
            declaredLoader == LoaderType.VANILLA ||
                !loaderVersion.isNullOrBlank(),
        ) { "Modpack loader version is missing" }
        manifest.files.forEach { file ->
            val normalized = file.path.replace('\\', '/')
            val firstPart = normalized.substringBefore('/').lowercase(Locale.ROOT)
            // Repeats the textual rules of the override resolver on top of the SafePaths check, so
            // backslash, absolute, drive-letter and ".." paths are refused.
            val safe =
                runCatching { SafePaths.resolveWithin(Path.of("instance"), file.path) }.getOrNull() != null &&
                    !normalized.startsWith('/') &&
                    !normalized.contains(':') &&
                    normalized.split('/').none { it == ".." } &&
                    firstPart !in setOf(".hf", "saves")
            require(safe) { "Unsafe modpack path: ${file.path}" }
            // Only an explicit client value of "unsupported" skips the download and hash checks; a
            // missing env map is checked like any other file.
            if (file.env?.get("client") != "unsupported") {
                require(
                    file.downloads.any { it.startsWith("https://") },
                ) { "No HTTPS download for ${file.path}" }
                require(
                    file.hashes["sha1"] != null || file.hashes["sha512"] != null,
                ) { "Missing file hash for ${file.path}" }
            }
        }
        return manifest
    }
}
