/*
 * Installs a chosen game version under the launcher's base directory and returns a GameInstance
 * pointing at its files. install first asks loadExisting to reuse an earlier install, which it
 * does only when the ready marker, the client jar hash, the saved version JSON, the library files
 * and the asset verification marker all agree. Otherwise it fetches the version manifest, finds
 * the matching entry and passes the parsed version JSON to installVersion. installVersion
 * downloads the client jar, the libraries and the assets through the shared Downloader, and writes
 * the ready marker only after every download step has returned.
 */
package dev.dorravo.launcher.minecraft

import dev.dorravo.launcher.LauncherDirs
import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.Downloader
import dev.dorravo.launcher.http.HttpClientFactory
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * The HttpClient is a constructor parameter only here; the public constructor below always builds
 * one through HttpClientFactory.
 */
class MinecraftInstaller private constructor(
    private val versionId: String,
    private val downloader: Downloader,
    private val httpClient: HttpClient
) {
    constructor(versionId: String, downloader: Downloader) :
        this(versionId, downloader, HttpClientFactory.create())

    /**
     * These paths are resolved once, when the object is built, from LauncherDirs.baseDir(). The
     * layout is versions/<id>/<id>.json and <id>.jar, libraries/<group path>, assets/indexes and
     * assets/objects.
     */
    private val versionsDir = LauncherDirs.baseDir().resolve("versions")
    private val librariesDir = LauncherDirs.baseDir().resolve("libraries")
    private val assetsDir = LauncherDirs.baseDir().resolve("assets")
    /**
     * ignoreUnknownKeys lets remote JSON carry fields that the serializable models do not declare
     * without failing to decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The whole install runs on Dispatchers.IO because of blocking file access and SHA-1 hashing.
     * onProgress is therefore invoked from that context, not from the caller's.
     */
    suspend fun install(onProgress: (String) -> Unit): GameInstance = withContext(Dispatchers.IO) {
        Files.createDirectories(versionsDir)
        Files.createDirectories(librariesDir)
        Files.createDirectories(assetsDir)

        // A valid earlier install short-circuits the function, so nothing is fetched from the
        // network.
        loadExisting(onProgress)?.let { return@withContext it }

        onProgress("Загрузка манифеста версий")
        val manifest = httpClient.get(
            "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"
        ).body<VersionManifest>()
        // An id missing from the manifest throws IllegalStateException through error(), which
        // propagates out of install.
        val version = manifest.versions.firstOrNull { it.id == versionId }
            ?: error("Minecraft version $versionId not found in manifest")
        val versionJson = httpClient.get(version.url).body<VersionJson>()

        installVersion(versionJson, onProgress)
    }

    // Reuses a previous install only if everything recorded in its ready marker still matches the files on disk.
    private fun loadExisting(onProgress: (String) -> Unit): GameInstance? {
        val marker = getReadyMarkerPath(versionId)
        if (!marker.exists()) return null

        // A marker that cannot be read or decoded counts as "not installed" instead of raising an
        // error.
        val readyMarker = runCatching {
            json.decodeFromString(MinecraftReadyMarker.serializer(), marker.readText())
        }.getOrNull() ?: return null

        if (readyMarker.mcVersion != versionId) return null

        val versionDir = versionsDir.resolve(versionId)
        val versionJsonFile = versionDir.resolve("$versionId.json")
        val clientJar = versionDir.resolve("$versionId.jar")
        if (!versionJsonFile.exists() || !clientJar.exists()) return null

        // Hex digests are compared case-insensitively, so upper- and lower-case forms of the same
        // hash match.
        val actualClientSha1 = Downloader.sha1Hex(clientJar)
        if (!actualClientSha1.equals(readyMarker.clientSha1, ignoreCase = true)) return null

        val versionJson = runCatching {
            json.decodeFromString(VersionJson.serializer(), versionJsonFile.readText())
        }.getOrNull() ?: return null
        if (versionJson.assetIndex.sha1 != readyMarker.assetIndexSha1) return null

        // Only artifacts that actually exist on disk are counted here. The marker stores the count
        // of all allowed libraries with an artifact, so one deleted jar (for example 39 found
        // against 40 recorded) forces a reinstall. A malformed library name throws from
        // toLibraryPath, and that exception is not caught here.
        val actualLibraryCount = versionJson.libraries.count { library ->
            if (!LibraryRules.isAllowed(library)) return@count false
            library.downloads?.artifact ?: return@count false
            librariesDir.resolve(toLibraryPath(library.name)).exists()
        }
        if (actualLibraryCount != readyMarker.libraryCount) return null

        val assetsIndexFile = assetsDir.resolve("indexes").resolve("${readyMarker.assetIndexId}.json")
        if (!assetsIndexFile.exists()) return null
        // Asset objects are not rehashed on this path. The per-sha1 verified marker is taken as
        // proof that they were checked.
        val verifiedMarker = getVerifiedMarker(readyMarker.assetIndexSha1)
        if (!verifiedMarker.exists()) return null

        onProgress("Minecraft $versionId готов")
        return GameInstance(
            versionId = versionId,
            versionDir = versionDir,
            clientJar = clientJar,
            versionJson = versionJson,
            librariesDir = librariesDir,
            assetsDir = assetsDir
        )
    }

    private suspend fun installVersion(
        versionJson: VersionJson,
        onProgress: (String) -> Unit
    ): GameInstance {
        val versionDir = Files.createDirectories(versionsDir.resolve(versionId))
        val versionJsonFile = versionDir.resolve("$versionId.json")
        // The decoded model is re-encoded before saving, so the file keeps only the fields
        // VersionJson declares. loadExisting later decodes it back with the same model.
        versionJsonFile.writeText(json.encodeToString(VersionJson.serializer(), versionJson))

        val clientJar = versionDir.resolve("$versionId.jar")
        onProgress("Скачивание client.jar")
        // The expected SHA-1 travels with the task; the same value is recorded in the marker and
        // later compared against the jar on disk.
        downloader.downloadWithRetry(
            DownloadTask(
                name = "client",
                url = versionJson.downloads.client.url,
                destination = clientJar,
                sha1 = versionJson.downloads.client.sha1
            )
        )

        // Libraries that LibraryRules rejects, or that have no downloads section, produce no task
        // at all.
        val libraryTasks = buildList {
            versionJson.libraries.forEach { library ->
                if (!LibraryRules.isAllowed(library)) return@forEach

                val downloads = library.downloads ?: return@forEach
                val artifact = downloads.artifact
                val relativePath = toLibraryPath(library.name)
                if (artifact != null) add(
                    DownloadTask(
                        name = relativePath,
                        url = artifact.url,
                        destination = librariesDir.resolve(relativePath),
                        sha1 = artifact.sha1
                    )
                )

                // When the classifiers map has an entry for the current platform key C, an extra
                // task stores it beside the main jar. For example, lib-1.0.jar becomes
                // lib-1.0-C.jar.
                val nativeClassifier = LibraryRules.nativeClassifier()
                downloads.classifiers?.get(nativeClassifier)?.let { nativeArtifact ->
                    val nativePath = relativePath
                        .replace(".jar", "-$nativeClassifier.jar")
                    add(
                        DownloadTask(
                            name = "$relativePath-$nativeClassifier",
                            url = nativeArtifact.url,
                            destination = librariesDir.resolve(nativePath),
                            sha1 = nativeArtifact.sha1
                        )
                    )
                }
            }
        }
        onProgress("Скачивание библиотек (${libraryTasks.size})")
        downloader.downloadAll(libraryTasks)

        onProgress("Скачивание ассетов…")
        // Assets are installed before the marker is written, so a failure here leaves no new ready
        // marker.
        installAssets(versionJson.assetIndex, onProgress)

        val marker = MinecraftReadyMarker(
            mcVersion = versionId,
            clientSha1 = versionJson.downloads.client.sha1,
            assetIndexId = versionJson.assetIndex.id,
            assetIndexSha1 = versionJson.assetIndex.sha1,
            libraryCount = versionJson.libraries.count {
                // This filter matches the one in loadExisting, so the stored count equals the
                // on-disk count only when every such artifact file is present.
                LibraryRules.isAllowed(it) && it.downloads?.artifact != null
            }
        )
        val markerPath = getReadyMarkerPath(versionId)
        markerPath.parent?.let { Files.createDirectories(it) }
        // The marker is written last; it is the signal loadExisting relies on.
        markerPath.writeText(json.encodeToString(MinecraftReadyMarker.serializer(), marker))

        return GameInstance(
            versionId = versionId,
            versionDir = versionDir,
            clientJar = clientJar,
            versionJson = versionJson,
            librariesDir = librariesDir,
            assetsDir = assetsDir
        )
    }

    private suspend fun installAssets(
        assetIndex: AssetIndexRef,
        onProgress: (String) -> Unit
    ) {
        val indexesDir = assetsDir.resolve("indexes")
        Files.createDirectories(indexesDir)

        val indexFile = indexesDir.resolve("${assetIndex.id}.json")
        val verifiedMarker = getVerifiedMarker(assetIndex.sha1)
        // The fast path needs both the index file and its verified marker, and the index is still
        // rehashed. If hashing fails, the result is null and the comparison is false. On a
        // mismatch the marker is deleted before the index is downloaded again.
        if (indexFile.exists() && verifiedMarker.exists()) {
            val actualSha1 = runCatching { Downloader.sha1Hex(indexFile) }.getOrNull()
            if (actualSha1.equals(assetIndex.sha1, ignoreCase = true)) {
                onProgress("Ассеты уже установлены")
                return
            }
            Files.deleteIfExists(verifiedMarker)
        }

        downloader.downloadWithRetry(
            DownloadTask(
                name = "asset-index",
                url = assetIndex.url,
                destination = indexFile,
                sha1 = assetIndex.sha1
            )
        )

        val index = json.decodeFromString(AssetIndex.serializer(), indexFile.readText())
        // Objects are stored by hash, with the first two characters as a subdirectory: a hash
        // "ab12…" lives at objects/ab/ab12….
        val tasks = index.objects.mapNotNull { (path, asset) ->
            val objectFile = assetsDir.resolve("objects/${asset.hash.take(2)}/${asset.hash}")
            // The size is compared before the hash, so a file of the wrong length is rejected
            // without being hashed.
            if (objectFile.exists() &&
                Files.size(objectFile) == asset.size &&
                Downloader.sha1Hex(objectFile).equals(asset.hash, ignoreCase = true)
            ) {
                return@mapNotNull null
            }

            DownloadTask(
                name = path,
                url = "https://resources.download.minecraft.net/${asset.hash.take(2)}/${asset.hash}",
                destination = objectFile,
                sha1 = asset.hash
            )
        }

        onProgress("Скачивание ассетов (${tasks.size} файлов)…")
        downloader.downloadAll(tasks)
        // The verified marker is written only after downloadAll returns. Its name and its content
        // both carry the index sha1.
        verifiedMarker.parent?.let { Files.createDirectories(it) }
        verifiedMarker.writeText(assetIndex.sha1)
    }

    // Marks that all objects of the asset index with this sha1 have been checked.
    private fun getVerifiedMarker(sha1: String): Path =
        assetsDir.resolve(".verified-$sha1")

    /**
     * Converts a colon-separated group:artifact:version[:classifier[:extension]] name into a
     * relative path. For example, "a.b:lib:1.2:x:zip" becomes "a/b/lib/1.2/lib-1.2-x.zip", and
     * three parts give a .jar. Fewer than three parts throw IllegalArgumentException.
     */
    private fun toLibraryPath(name: String): String {
        val parts = name.split(":")
        require(parts.size >= 3) { "Invalid library name: $name" }
        val group = parts[0].replace('.', '/')
        val artifact = parts[1]
        val version = parts[2]
        val classifier = parts.getOrNull(3)
        val extension = parts.getOrNull(4) ?: "jar"
        val file = if (classifier == null) {
            "$artifact-$version.$extension"
        } else {
            "$artifact-$version-$classifier.$extension"
        }
        return "$group/$artifact/$version/$file"
    }

    companion object {
        /**
         * Kept in the companion object so the marker location can be computed without an installer
         * instance. The marker sits directly in the base directory.
         */
        fun getReadyMarkerPath(versionId: String): Path =
            LauncherDirs.baseDir().resolve("minecraft-$versionId.ready")
    }
}
