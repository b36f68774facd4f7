/*
 * Downloads the server resource pack into an instance's resourcepacks folder, driven by a JSON
 * manifest fetched from the host of the given URL. ensureInstalled runs on the IO dispatcher and
 * validates the manifest. It skips the download when the existing zip already has the manifest's
 * SHA-1, and otherwise checks free space and hands one hash-checked task to a single-slot
 * FileDownloader.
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
import java.security.MessageDigest

object ResourcePackInstaller {
    private const val MANIFEST_PATH = "/dorravo-resourcepack.json"

    private val json = Json {
        ignoreUnknownKeys = true
    }

    private val fetchSettings = FileDownloader(parallelism = 1)

    suspend fun ensureInstalled(instanceDir: Path, resourcePackUrl: String): Unit = withContext(Dispatchers.IO) {
        val apiBaseUri = URI.create(resourcePackUrl.trimEnd('/'))
        // A base URL that is not https throws IllegalArgumentException before any request is made.
        require(apiBaseUri.scheme == "https")
        val manifestUri = apiBaseUri.resolve(MANIFEST_PATH)

        val response = ApiClient.getClient().get(manifestUri.toString())
        check(response.status.value == 200) { "Resource pack manifest HTTP ${response.status.value}" }

        val manifest = json.decodeFromString<HfResourcePackManifest>(response.bodyAsText())

        // The hash must be exactly 40 hex characters, and the size must be between 1 and
        // 100,000,000 bytes.
        require(Regex("[0-9a-fA-F]{40}").matches(manifest.sha1))
        require(manifest.sizeBytes in 1..100_000_000)

        // The pack must be served over HTTPS from the same host as the manifest.
        val downloadUri = URI.create(manifest.url)
        require(downloadUri.scheme == "https" && downloadUri.host.equals(apiBaseUri.host, ignoreCase = true))

        val resourcePackDirectory = instanceDir.resolve("resourcepacks")
        Files.createDirectories(resourcePackDirectory)
        val target = resourcePackDirectory.resolve("DorraVoServer.zip")
        // If the existing zip matches the manifest's hash, the method returns without downloading.
        if (Files.isRegularFile(target) && fileSha1(target).equals(manifest.sha1, ignoreCase = true)) {
            return@withContext
        }

        val partial = target.resolveSibling("${target.fileName}.part")
        // Bytes already in the .part sibling are subtracted. For example, 10,000,000 expected with
        // 4,000,000 partial leaves 6,000,000, and a larger partial clamps to zero.
        val remainingBytes = (manifest.sizeBytes - (if (Files.isRegularFile(partial)) Files.size(partial) else 0L)).coerceAtLeast(0)
        val reserve = 64L * 1024L * 1024L
        // Free space must exceed the remaining bytes plus a 64 MiB margin.
        check(Files.getFileStore(resourcePackDirectory).usableSpace > remainingBytes + reserve) {
            "Not enough free space for Horizon Frontier resource pack"
        }

        fetchSettings.downloadFile(
            DownloadTask(
                id = "Horizon Frontier resource pack",
                url = downloadUri.toString(),
                destination = target,
                expectedSha1 = manifest.sha1,
                requireHash = true,
                expectedTotalBytes = manifest.sizeBytes,
            ),
        )
    }

    private fun fileSha1(path: Path): String {
        val digest = MessageDigest.getInstance("SHA-1")
        Files.newInputStream(path).use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Produces lowercase hex, which the caller compares ignoring case.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
