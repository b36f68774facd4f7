/*
 * Installs a resource pack zip under the game directory by fetching a manifest from an HTTPS
 * server and checking its SHA-1, size and download host. The call ends early when an existing zip
 * already matches the manifest hash. Otherwise it checks free space against the bytes still
 * missing from any partial file, then hands the download to the downloader.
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
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.c.c
import kotlinx.serialization.c.q

/**
 * Installs Horizon Frontier's resource pack into the game directory's
 * resourcepacks folder, skipping the download when the existing file matches.
 */
object ResourcePackInstaller {
    private val json: c = q.a { b() }

    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()
    private val downloader = AssetDownloader(1)

    suspend fun installResourcePack(gameDir: Path, serverUrl: String): Unit = withContext(Dispatchers.IO) {
        val base = URI.create(serverUrl.trimEnd('/'))
        // Any scheme other than https throws IllegalArgumentException before any network call is
        // made.
        require(base.scheme == "https")
        // Resolving an absolute path replaces any path in serverUrl, so a server URL ending in a
        // path still fetches the manifest from the host root.
        val manifestUri = base.resolve("/dorravo-resourcepack.json")
        val resp = httpClient.send(
            HttpRequest.newBuilder(manifestUri)
                .timeout(Duration.ofSeconds(20))
                .GET()
                .build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        if (resp.statusCode() != 200) {
            error("Resource pack manifest HTTP ${resp.statusCode()}")
        }
        val manifest = this@ResourcePackInstaller.json.a(HfResourcePackManifest.serializer(), resp.body())
        // The hash must be exactly 40 hex digits, and the size must be between 1 and 100,000,000
        // bytes.
        require(manifest.sha1 matches Regex("[0-9a-fA-F]{40}"))
        require(manifest.sizeBytes in 1..100_000_000L)
        val manifestDownloadUri = URI.create(manifest.url)
        // The pack URL must use https and the same host as the server, compared without case, so
        // the manifest cannot redirect the download to another host.
        require(manifestDownloadUri.scheme == "https" && manifestDownloadUri.host.equals(base.host, ignoreCase = true))

        val rpDir = gameDir.resolve("resourcepacks")
        Files.createDirectories(rpDir)
        val target = rpDir.resolve("DorraVoServer.zip")
        if (Files.isRegularFile(target)) {
            val sha1 = computeSha1(target)
            // computeSha1 returns lowercase hex, so comparing without case also accepts an
            // uppercase manifest hash.
            if (manifest.sha1.equals(sha1, ignoreCase = true)) {
                return@withContext
            }
        }
        val partFile = target.resolveSibling(target.fileName.toString() + ".part")
        val got = if (Files.isRegularFile(partFile)) Files.size(partFile) else 0L
        // With a size of 50,000,000 and 20,000,000 bytes already in the partial file, need is
        // 30,000,000. A partial file larger than the size gives 0.
        val need = (manifest.sizeBytes - got).coerceAtLeast(0)
        val store = Files.getFileStore(rpDir)
        // Requires 64 MiB of headroom beyond the missing bytes; otherwise it throws
        // IllegalStateException.
        check(store.getUsableSpace() > need + 64L * 1024 * 1024) {
            "Not enough free space for Horizon Frontier resource pack"
        }
        downloader.download(
            DownloadRequest(
                label = "Horizon Frontier resource pack",
                uri = manifestDownloadUri.toString(),
                destination = target,
                sha1 = manifest.sha1,
                expectedSizeBytes = manifest.sizeBytes,
                required = true,
            ),
        )
    }

    private fun computeSha1(path: Path): String {
        val md = MessageDigest.getInstance("SHA-1")
        Files.newInputStream(path).use { cin ->
            val buf = ByteArray(8192)
            var n = cin.read(buf)
            // read returns -1 at end of stream, and only the n bytes read are fed to the digest.
            while (n >= 0) {
                md.update(buf, 0, n)
                n = cin.read(buf)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 40 characters.
        return md.digest().joinToString("") { b -> "%02x".format(b) }
    }
}
