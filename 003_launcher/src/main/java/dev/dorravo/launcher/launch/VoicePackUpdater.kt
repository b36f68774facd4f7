/*
 * Synchronizes a sound resource pack in the game directory with a JSON manifest fetched over
 * HTTPS. syncVoicePack decodes the manifest and validates each entry. It then downloads missing or
 * changed .ogg files through a shared FileDownloader and rewrites index.json after each download.
 * Once every entry is handled, it writes sounds.json, pack.mcmeta and a final index.json, then
 * deletes sounds whose ids dropped out of the manifest. syncVoices only fixes the pack type to
 * VOICES, and any failed require or check throws and stops the sync.
 */
package dev.dorravo.launcher.launch

import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.http.ApiClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

object VoicePackUpdater {
    /**
     * Unknown keys are ignored so extra fields in the manifest or index do not fail decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    private val downloadConfig = FileDownloader(parallelism = 1)

    suspend fun syncVoices(
        gameDirectory: Path,
        voiceBaseUrl: String,
    ): Unit = syncVoicePack(
        gameDirectory = gameDirectory,
        baseUrl = voiceBaseUrl,
        packType = PackType.VOICES,
    )

    suspend fun syncVoicePack(
        gameDirectory: Path,
        baseUrl: String,
        packType: PackType,
    ) = withContext(Dispatchers.IO) {
        // For example, if eventPrefix() returned "voice", the id "dorravo:voice.hello" yields the
        // file name "hello".
        val eventPrefix = "dorravo:${packType.eventPrefix()}."
        val expectedBase = URI.create(baseUrl.trimEnd('/'))
        require(expectedBase.scheme == "https")
        val manifest = ApiClient.getClient()
            .get(expectedBase.resolve(packType.manifestPath()).toString())
            .also { check(it.status.value == 200) }
            .bodyAsText()
            .let { json.decodeFromString(VoiceManifest.serializer(), it) }
        require(manifest.files.size <= 10_000)
        val resolvedBase = URI.create(manifest.baseUrl.trimEnd('/') + "/")
        require(resolvedBase.scheme == "https" && resolvedBase.host.equals(expectedBase.host, ignoreCase = true))
        val packRoot = gameDirectory.resolve("resourcepacks/${packType.resourcePackName()}")
        val soundsDir = packRoot.resolve("assets/dorravo/sounds/${packType.eventPrefix()}")
        // A missing or undecodable index falls back to an empty one, so every file is downloaded.
        val previousIndex = runCatching {
            json.decodeFromString(VoiceIndex.serializer(), Files.readString(packRoot.resolve("index.json")))
        }.getOrDefault(VoiceIndex("", emptyMap()))
        val currentIds = manifest.files.associate { it.id to it.sha256 }
        // Starts from the previous hashes so ids not yet reached keep their old entries in the
        // progress index.
        val installedHashes = previousIndex.files.toMutableMap()
        manifest.files.forEach { file ->
            val name = file.id.removePrefix(eventPrefix)
            // Names are limited to lowercase letters, digits and underscores, so each stays one
            // file name directly inside soundsDir.
            require(file.id.startsWith(eventPrefix) && name.matches(Regex("[a-z0-9_]+")))
            require(file.path.matches(Regex("[a-zA-Z0-9_./-]+")) && file.path.split('/').none { it == ".." })
            // The hash must be 64 hex digits, and the size must lie between 1 and
            // packType.maxFileSize().
            require(file.sha256.matches(Regex("[0-9a-fA-F]{64}")) && file.sizeBytes in 1..packType.maxFileSize())
            val destination = soundsDir.resolve("$name.ogg")
            // Skip files that are already installed with the expected size and hash.
            if (previousIndex.files[file.id].equals(file.sha256, ignoreCase = true) &&
                Files.isRegularFile(destination) && Files.size(destination) == file.sizeBytes &&
                FileDownloader.sha256Hex(destination).equals(file.sha256, ignoreCase = true)
            ) return@forEach
            Files.createDirectories(soundsDir)
            val partial = destination.resolveSibling("${destination.fileName}.part")
            val partialBytes = if (Files.isRegularFile(partial)) Files.size(partial) else 0L
            // Only bytes still missing from a leftover .part file count, e.g. 5000 expected and
            // 3000 present gives 2000, and never below zero.
            val allowedDownloadBytes = (file.sizeBytes - partialBytes).coerceAtLeast(0L)
            // Requires 64 MiB of headroom beyond the remaining download.
            check(Files.getFileStore(soundsDir).usableSpace > allowedDownloadBytes + 64L * 1024 * 1024)
            val uri = resolvedBase.resolve(file.path)
            // A path starting with "//" resolves as a network-path reference with its own host, so
            // the host is checked again on the final URI.
            require(uri.host.equals(expectedBase.host, ignoreCase = true))
            downloadConfig.downloadFile(DownloadTask(
                id = file.id,
                url = uri.toString(),
                destination = destination,
                expectedSha256 = file.sha256,
                expectedTotalBytes = file.sizeBytes,
                requireHash = true,
            ))
            // Persist progress after each download so an interrupted sync can resume.
            installedHashes[file.id] = file.sha256
            Files.createDirectories(packRoot)
            Files.writeString(packRoot.resolve("index.json"), json.encodeToString(
                VoiceIndex.serializer(), VoiceIndex(previousIndex.manifestVersion, installedHashes)))
        }
        Files.createDirectories(packRoot.resolve("assets/dorravo"))
        // Names are already restricted to safe characters by the checks above, so they are
        // inserted into the JSON without escaping.
        val soundsJson = manifest.files.joinToString(prefix = "{\n", postfix = "\n}", separator = ",\n") { file ->
            val name = file.id.removePrefix(eventPrefix)
            val voiceReference = if (packType.streamEvents()) {
                "{ \"name\": \"dorravo:${packType.eventPrefix()}/$name\", \"stream\": true }"
            } else {
                "\"dorravo:${packType.eventPrefix()}/$name\""
            }
            "  \"${packType.eventPrefix()}.$name\": { \"sounds\": [ $voiceReference ] }"
        }
        Files.writeString(packRoot.resolve("assets/dorravo/sounds.json"), soundsJson)
        Files.writeString(packRoot.resolve("pack.mcmeta"), """{"pack":{"min_format":[84,0],"max_format":[97,1],"description":"${packType.description()}"}}""")
        // Replaces the progress index with the manifest's version and exactly the manifest's ids
        // and hashes.
        Files.writeString(packRoot.resolve("index.json"), json.encodeToString(
            VoiceIndex.serializer(), VoiceIndex(manifest.version, currentIds)))
        previousIndex.files.keys.filter { it !in currentIds }.forEach { oldId ->
            val oldName = oldId.removePrefix(eventPrefix)
            // Old ids that do not match the pattern are skipped rather than throwing, so cleanup
            // never touches paths outside soundsDir.
            if (oldId.startsWith(eventPrefix) && oldName.matches(Regex("[a-z0-9_]+"))) {
                Files.deleteIfExists(soundsDir.resolve("$oldName.ogg"))
            }
        }
    }

}
