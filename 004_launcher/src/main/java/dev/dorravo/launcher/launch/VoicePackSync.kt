/*
 * Syncs a sound pack from an HTTPS server into a resource pack folder, then generates its
 * sounds.json, pack.mcmeta and index.json. It fetches and validates a manifest, compares each
 * entry against the cached index by hash and size, and downloads only missing or changed files.
 * index.json works as the cache: it is rewritten after each download, so an interrupted sync skips
 * files that already finished. Sounds listed in the old index but missing from the manifest are
 * deleted at the end. The work runs on Dispatchers.IO because the HTTP and file calls block.
 */
package dev.dorravo.launcher.launch

import dev.dorravo.launcher.download.AssetDownloader
import dev.dorravo.launcher.download.DownloadRequest
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

object VoicePackSync {
    /**
     * Only the connection has a 10-second limit here. The manifest request adds its own 20-second
     * total timeout.
     */
    private val httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    private val downloader = AssetDownloader(parallelism = 1)
    private val json = Json { configureJson() }

    private fun JsonBuilder.configureJson() {
        b()
    }

    /**
     * Shorthand for syncVoicePack with PackType.VOICES.
     */
    suspend fun syncVoicePackForType(root: Path, url: String) =
        syncVoicePack(root, url, PackType.VOICES)

    suspend fun syncVoicePack(root: Path, url: String, packType: PackType) = withContext(Dispatchers.IO) {
        // For example, a folder named voices gives the id "dorravo:voices.hello" the sound name
        // "hello".
        val prefix = "dorravo:${packType.folder}."
        val baseUri = URI.create(url.trimEnd('/'))
        // URLs that are not HTTPS are rejected before any request is sent.
        require(baseUri.scheme == "https")
        val manifestResponse = httpClient.send(
            HttpRequest.newBuilder(baseUri.resolve(packType.manifestPath)).timeout(Duration.ofSeconds(20)).GET().build(),
            HttpResponse.BodyHandlers.ofString()
        )
        // Any status other than 200 aborts the sync with IllegalStateException, and there is no
        // retry.
        check(manifestResponse.statusCode() == 200)
        val manifest = json.decodeFromString<VoiceManifest>(manifestResponse.body())
        require(manifest.files.size <= 10_000)
        val manifestBase = URI.create(manifest.baseUrl.trimEnd('/') + "/")
        require(manifestBase.scheme == "https" && manifestBase.host.equals(baseUri.host, true))

        val packDir = root.resolve("resourcepacks/${packType.packDir}")
        val soundsDir = packDir.resolve("assets/dorravo/sounds/${packType.folder}")
        // A missing or unparsable index counts as empty, so every file gets downloaded.
        val index = runCatching {
            json.decodeFromString<VoiceIndex>(Files.readString(packDir.resolve("index.json")))
        }.getOrDefault(VoiceIndex("", emptyMap()))
        val expected = manifest.files.associate { it.id to it.sha256 }
        val cachedFiles = index.files.toMutableMap()

        manifest.files.forEach { file ->
            val soundName = file.id.removePrefix(prefix)
            // A single invalid entry aborts the whole sync, but files downloaded before it stay in
            // place.
            require(file.id.startsWith(prefix) && soundName.matches(Regex("[a-z0-9_]+")))
            require(file.path.matches(Regex("[a-zA-Z0-9_./-]+")) && ".." !in file.path.split('/'))
            require(file.sha256.matches(Regex("[0-9a-fA-F]{64}")) &&
                file.sizeBytes in 1..packType.maxSizeBytes)
            val target = soundsDir.resolve("$soundName.ogg")
            // A null cached hash never equals the manifest hash, so entries not yet in the index
            // are always downloaded.
            if (index.files[file.id].equals(file.sha256, true) && Files.isRegularFile(target) && Files.size(target) == file.sizeBytes) return@forEach
            Files.createDirectories(soundsDir)
            val part = target.resolveSibling("${target.fileName}.part")
            val existing = if (Files.isRegularFile(part)) Files.size(part) else 0L
            // For example, with sizeBytes 5,000,000 and a 2,000,000-byte .part file, needed is
            // 3,000,000. Usable space must then exceed 3,000,000 + 67,108,864.
            val needed = (file.sizeBytes - existing).coerceAtLeast(0L)
            // Require 64 MiB of free space beyond what is still to be downloaded.
            check(Files.getFileStore(soundsDir).usableSpace > needed + 64 * 1024 * 1024L)
            val downloadUri = manifestBase.resolve(file.path)
            // The host is checked again on the final resolved URI, not only on the manifest base.
            require(downloadUri.host.equals(baseUri.host, true))
            downloader.download(DownloadRequest(file.id, downloadUri.toString(), target, sha256 = file.sha256, sizeBytes = file.sizeBytes, verifyZip = false))
            cachedFiles[file.id] = file.sha256
            Files.createDirectories(packDir)
            // The index is saved after every download so that progress survives a later failure.
            Files.writeString(packDir.resolve("index.json"), json.encodeToString(VoiceIndex(index.manifestVersion, cachedFiles)))
        }

        Files.createDirectories(packDir.resolve("assets/dorravo"))
        Files.writeString(
            packDir.resolve("assets/dorravo/sounds.json"),
            manifest.files.joinToString(",\n", "{\n", "\n}") { file ->
                val soundName = file.id.removePrefix(prefix)
                // Streamed packs emit an object with "stream": true. Other packs emit the plain
                // sound name string.
                val sound = if (packType.streamed) "{ \"name\": \"dorravo:${packType.folder}/$soundName\", \"stream\": true }" else "\"dorravo:${packType.folder}/$soundName\""
                "  \"${packType.folder}.$soundName\": { \"sounds\": [ $sound ] }"
            }
        )
        Files.writeString(
            packDir.resolve("pack.mcmeta"),
            """{"pack":{"min_format":[84,0],"max_format":[97,1],"description":"${packType.description}"}}"""
        )
        // The final index records the new manifest version and every manifest hash.
        Files.writeString(
            packDir.resolve("index.json"),
            json.encodeToString(VoiceIndex(manifest.version, expected))
        )
        // Only ids that pass the same prefix and name check are deleted, so every deleted path
        // stays inside soundsDir.
        index.files.keys
            .filterNot(expected::containsKey)
            .filter { it.startsWith(prefix) && it.removePrefix(prefix).matches(Regex("[a-z0-9_]+")) }
            .forEach { Files.deleteIfExists(soundsDir.resolve("${it.removePrefix(prefix)}.ogg")) }
    }
}
