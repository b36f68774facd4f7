/*
 * Installs one game version into the launcher's meta directory and returns a GameVersion
 * describing where its files live. install first tries loadIfReady, which trusts the ready marker
 * only after re-checking the client jar hash, the stored version JSON, library artifacts, native
 * jars and the asset-index verified marker. On any mismatch it falls through to a full install.
 * The full path fetches the version manifest and version JSON, writes the JSON, downloads the
 * client, libraries and assets, and writes the ready marker last, so an interrupted install leaves
 * no marker and is redone on the next call.
 */
package dev.dorravo.launcher.minecraft

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.http.ApiClient
import dev.dorravo.launcher.storage.SafeFileStore
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText

/**
 * The private constructor takes an explicit HttpClient; the public one supplies the shared
 * ApiClient client.
 */
class MinecraftInstaller private constructor(
    private val version: String,
    private val downloader: FileDownloader,
    private val httpClient: HttpClient,
) {
    constructor(version: String, downloader: FileDownloader) : this(version, downloader, ApiClient.getClient())

    private val versionsDir = LauncherPaths.minecraftMetaDir.resolve("versions")
    private val librariesDir = LauncherPaths.minecraftMetaDir.resolve("libraries")
    private val assetsDir = LauncherPaths.minecraftMetaDir.resolve("assets")
    /**
     * ignoreUnknownKeys lets the version JSON, ready marker and asset index decode even when they
     * carry fields the model classes do not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Runs on the IO dispatcher because the steps do blocking file hashing and disk writes;
     * onStatus receives progress strings from inside that context.
     */
    suspend fun install(onStatus: (String) -> Unit): GameVersion = withContext(Dispatchers.IO) {
        Files.createDirectories(versionsDir)
        Files.createDirectories(librariesDir)
        Files.createDirectories(assetsDir)

        // A ready installation still goes through patchArguments, which only touches the network
        // when the stored JSON lacks an arguments block.
        loadIfReady(onStatus)?.let { ready -> return@withContext patchArguments(ready) }

        val versionJson = loadVersionJson(onStatus)
        installFiles(versionJson, onStatus)
    }

    private suspend fun loadVersionJson(onStatus: (String) -> Unit): VersionJson {
        onStatus("Загрузка манифеста версий")
        val manifest = httpClient.get("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json").body<VersionManifest>()
        // Matches the id exactly; an unknown version throws IllegalStateException, which
        // propagates out of install.
        val versionInfo = manifest.versions.firstOrNull { it.id == version }
            ?: error("Minecraft version $version not found in manifest")
        return httpClient.get(versionInfo.url).body()
    }

    /**
     * Fills a missing arguments block from a freshly fetched copy of the version JSON. Any network
     * or parse failure is swallowed and the stored version is returned unchanged, so a launch
     * without network still proceeds.
     */
    private suspend fun patchArguments(ready: GameVersion): GameVersion {
        if (ready.json.arguments != null) return ready
        val fresh = runCatching { loadVersionJson {} }.getOrNull() ?: return ready
        // Reuse the fresh argument template only when the downloaded client has the same SHA-1.
        if (fresh.downloads.client.sha1 != ready.json.downloads.client.sha1) return ready
        // If the fresh JSON has no arguments either, an empty VersionArguments is stored, which
        // makes the check at the top of this method pass on later calls.
        val patchedJson = ready.json.copy(arguments = fresh.arguments ?: VersionArguments())
        val versionFile = ready.dir.resolve("$version.json")
        // The patched JSON overwrites the stored file so the change persists across launches.
        SafeFileStore.writeText(
            versionFile,
            json.encodeToString(VersionJson.serializer(), patchedJson),
            false,
        )
        return ready.copy(json = patchedJson)
    }

    /**
     * Returns null on a missing file, an unreadable marker or version JSON, or any hash or count
     * mismatch, which sends install down the full download path instead of raising an error.
     */
    private suspend fun loadIfReady(onStatus: (String) -> Unit): GameVersion? {
        val marker = readyMarkerPath(version)
        if (!Files.exists(marker)) return null
        val ready = runCatching {
            json.decodeFromString(MinecraftReadyMarker.serializer(), marker.readText())
        }.getOrNull() ?: return null
        if (ready.mcVersion != version) return null

        val versionDir = versionsDir.resolve(version)
        val versionFile = versionDir.resolve("$version.json")
        val clientJar = versionDir.resolve("$version.jar")
        if (!Files.exists(versionFile) || !Files.exists(clientJar)) return null
        if (!FileDownloader.sha1Hex(clientJar).equals(ready.clientSha1, ignoreCase = true)) return null

        val versionJson = runCatching {
            json.decodeFromString(VersionJson.serializer(), versionFile.readText())
        }.getOrNull() ?: return null
        if (versionJson.assetIndex.sha1 != ready.assetIndexSha1) return null

        val libraries = versionJson.libraries.filter { LibraryRules.isAllowed(it) && it.downloads?.artifact != null }
        // Hashing uses the same parallelism limit as downloads, so only that many library jars are
        // read at once.
        val semaphore = Semaphore(FileDownloader.DEFAULT_PARALLELISM)
        // Count the library artifacts that are present and match their SHA-1.
        val actualLibraries = coroutineScope {
            libraries.map { lib ->
                async {
                    semaphore.withPermit {
                        val artifact = lib.downloads?.artifact ?: return@withPermit false
                        isFileVerified(librariesDir.resolve(mavenToPath(lib.name)), artifact.sha1)
                    }
                }
            }.awaitAll().count { it }
        }
        // The count must equal the one recorded at install time. Example: the marker says 40, one
        // jar was deleted, 39 verify, so the installation is redone.
        if (actualLibraries != ready.libraryCount) return null
        val classifierName = LibraryRules.currentClassifier()
        // Native jars for the current classifier are only checked for existence, not hashed.
        val missingNatives = versionJson.libraries.any { lib ->
            if (!LibraryRules.isAllowed(lib)) return@any false
            val natives = lib.downloads?.classifiers ?: return@any false
            if (!natives.containsKey(classifierName)) return@any false
            // Example: a path ending a-1.0.jar with classifier natives-x becomes
            // a-1.0-natives-x.jar, the same name installFiles downloads to.
            val fileName = mavenToPath(lib.name).replace(".jar", "-$classifierName.jar")
            !Files.exists(librariesDir.resolve(fileName))
        }
        if (missingNatives) return null

        val indexFile = assetsDir.resolve("indexes").resolve("${ready.assetIndexId}.json")
        if (!Files.exists(indexFile)) return null
        // The verified marker is keyed by the index SHA-1, so a changed asset index needs a fresh
        // asset pass even when the index file exists.
        if (!Files.exists(verifiedMarker(ready.assetIndexSha1))) return null

        onStatus("Minecraft $version готов")
        return GameVersion(version, versionDir, clientJar, versionJson, librariesDir, assetsDir)
    }

    /**
     * The version JSON is written before any download, while the ready marker is written only
     * after every download call has returned.
     */
    private suspend fun installFiles(versionJson: VersionJson, onStatus: (String) -> Unit): GameVersion {
        val versionDir = versionsDir.resolve(version)
        Files.createDirectories(versionDir)
        val versionFile = versionDir.resolve("$version.json")
        SafeFileStore.writeText(
            versionFile,
            json.encodeToString(VersionJson.serializer(), versionJson),
            false,
        )

        val clientJar = versionDir.resolve("$version.jar")
        onStatus("Скачивание client.jar")
        downloader.downloadFile(
            DownloadTask("client", versionJson.downloads.client.url, clientJar, versionJson.downloads.client.sha1)
        )

        val tasks = mutableListOf<DownloadTask>()

        // Libraries rejected by LibraryRules or lacking a downloads block get no task.
        for (lib in versionJson.libraries) {
            if (!LibraryRules.isAllowed(lib)) continue
            val downloads = lib.downloads ?: continue
            val path = mavenToPath(lib.name)

            // The id is the relative Maven path, and expectedSha1 is passed on for the downloader
            // to check.
            downloads.artifact?.let { artifact ->
                tasks += DownloadTask(
                    id = path,
                    url = artifact.url,
                    destination = librariesDir.resolve(path),
                    expectedSha1 = artifact.sha1,
                )
            }

            val classifierName = LibraryRules.currentClassifier()
            downloads.classifiers?.get(classifierName)?.let { native ->
                val nativeFile = path.replace(".jar", "-$classifierName.jar")
                tasks += DownloadTask(
                    id = "$path-$classifierName",
                    url = native.url,
                    destination = librariesDir.resolve(nativeFile),
                    expectedSha1 = native.sha1,
                )
            }
        }

        onStatus("Скачивание библиотек (${tasks.size})")
        downloader.downloadAll(tasks)

        onStatus("Скачивание ассетов…")
        downloadAssets(versionJson.assetIndex, onStatus)

        // Counted with the same filter loadIfReady applies, so the two numbers agree on an intact
        // install.
        val installedLibraries = versionJson.libraries.count { LibraryRules.isAllowed(it) && it.downloads?.artifact != null }
        val ready = MinecraftReadyMarker(
            mcVersion = version,
            clientSha1 = versionJson.downloads.client.sha1,
            assetIndexId = versionJson.assetIndex.id,
            assetIndexSha1 = versionJson.assetIndex.sha1,
            libraryCount = installedLibraries,
        )
        val marker = readyMarkerPath(version)
        marker.parent?.let { Files.createDirectories(it) }
        SafeFileStore.writeText(
            marker,
            json.encodeToString(MinecraftReadyMarker.serializer(), ready),
            false,
        )

        return GameVersion(version, versionDir, clientJar, versionJson, librariesDir, assetsDir)
    }

    private suspend fun downloadAssets(assetIndex: AssetIndexRef, onStatus: (String) -> Unit) {
        val indexDir = assetsDir.resolve("indexes").also { Files.createDirectories(it) }
        val indexFile = indexDir.resolve("${assetIndex.id}.json")
        val indexMarker = verifiedMarker(assetIndex.sha1)
        // The index is skipped only when the file and its marker both exist and the file hashes to
        // the expected SHA-1. A hashing failure gives null, which never matches. A stale marker is
        // deleted before re-downloading, so it cannot outlive a failed pass.
        if (Files.exists(indexFile) && Files.exists(indexMarker)) {
            val currentSha1 = runCatching { FileDownloader.sha1Hex(indexFile) }.getOrNull()
            if (currentSha1.equals(assetIndex.sha1, ignoreCase = true)) {
                onStatus("Ассеты уже установлены")
                return
            }
            Files.deleteIfExists(indexMarker)
        }

        downloader.downloadFile(
            DownloadTask("asset-index", assetIndex.url, indexFile, assetIndex.sha1)
        )

        val index = json.decodeFromString(AssetIndex.serializer(), indexFile.readText())
        // Each object lives under a folder named by the first two characters of its hash. Example:
        // hash abcdef… goes to objects/ab/abcdef…, and the hash doubles as the expected SHA-1,
        // with the index size as the expected byte count.
        val tasks = index.objects.map { (name, obj) ->
            val prefix = obj.hash.take(2)
            DownloadTask(
                id = name,
                url = "https://resources.download.minecraft.net/$prefix/${obj.hash}",
                destination = assetsDir.resolve("objects/$prefix/${obj.hash}"),
                expectedSha1 = obj.hash,
                expectedTotalBytes = obj.size.toLong(),
            )
        }

        onStatus("Скачивание ассетов (${tasks.size} файлов)…")
        downloader.downloadAll(tasks)
        indexMarker.parent?.let { Files.createDirectories(it) }
        // The marker holds the index SHA-1 and is written only after downloadAll returns, so it
        // marks a finished asset pass.
        SafeFileStore.writeText(indexMarker, assetIndex.sha1, false)
    }


    private fun verifiedMarker(indexSha1: String): Path = assetsDir.resolve(".verified-$indexSha1")

    /**
     * Maps a group:artifact:version[:classifier[:ext]] coordinate to a relative path. Example:
     * org.x:lib:1.2 gives org/x/lib/1.2/lib-1.2.jar, and org.x:lib:1.2:c:zip gives
     * org/x/lib/1.2/lib-1.2-c.zip. Fewer than three parts throws IllegalArgumentException.
     */
    private fun mavenToPath(name: String): String {
        val parts = name.split(":")
        require(parts.size >= 3) { "Invalid library name: $name" }
        val group = parts[0].replace('.', '/')
        val artifact = parts[1]
        val version = parts[2]
        val classifier = parts.getOrNull(3)
        val ext = parts.getOrNull(4) ?: "jar"
        val fileName = if (classifier != null) "$artifact-$version-$classifier.$ext" else "$artifact-$version.$ext"
        return "$group/$artifact/$version/$fileName"
    }

    companion object {
        /**
         * A blank expected hash accepts any existing file; otherwise the file is hashed and
         * compared case-insensitively.
         */
        fun isFileVerified(path: Path, expectedSha1: String): Boolean =
            Files.exists(path) && (expectedSha1.isBlank() || FileDownloader.sha1Hex(path).equals(expectedSha1, ignoreCase = true))

        /**
         * One marker per version string, stored directly in the meta directory beside versions,
         * libraries and assets.
         */
        fun readyMarkerPath(version: String): Path = LauncherPaths.minecraftMetaDir.resolve("minecraft-$version.ready")
    }
}
