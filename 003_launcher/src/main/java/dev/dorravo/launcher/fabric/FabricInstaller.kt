/*
 * Installs the Fabric loader profile for one Minecraft and loader version pair on top of a given
 * vanilla version. installProfile returns early when the ready marker, the profile JSON and every
 * library jar already exist. Otherwise it reuses a cached profile that still decodes, or downloads
 * and stores a new one. It then resolves every library concurrently through LibraryResolver, which
 * receives this installer so it can call fetchSha1, and passes the resulting tasks to the
 * FileDownloader. The ready marker is written only after downloadAll returns.
 */
package dev.dorravo.launcher.fabric

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.http.ApiClient
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.minecraft.GameVersion
import dev.dorravo.launcher.storage.SafeFileStore

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

import java.nio.file.Files
import java.nio.file.Path

import kotlin.io.path.readText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

class FabricInstaller private constructor(
    private val minecraftVersion: String,
    private val loaderVersion: String,
    private val libraryInstaller: FileDownloader,
    private val httpClient: HttpClient,
) {
    /**
     * Unknown keys are ignored, so extra fields in the downloaded profile do not make decoding
     * fail.
     */
    private val json: Json = Json { configureJson(this) }

    constructor(
        minecraftVersion: String,
        loaderVersion: String,
        downloader: FileDownloader,
    ) : this(
        minecraftVersion = minecraftVersion,
        loaderVersion = loaderVersion,
        libraryInstaller = downloader,
        httpClient = ApiClient.getClient(),
    )

    /**
     * Runs on Dispatchers.IO. For example, loader 0.15.0 with Minecraft 1.20.1 gives the id
     * fabric-loader-0.15.0-1.20.1, the directory versions/fabric-loader-0.15.0-1.20.1 and a
     * profile file of the same name ending in .json.
     */
    suspend fun installProfile(vanillaVersion: GameVersion): FabricInstance = withContext(Dispatchers.IO) {
        val versionId = "fabric-loader-$loaderVersion-$minecraftVersion"
        val targetDir = LauncherPaths.minecraftMetaDir.resolve("versions").resolve(versionId)
        val ready = getReadyMarker(minecraftVersion, loaderVersion)
        val profilePath = targetDir.resolve("$versionId.json")
        val downloadUrl = "https://meta.fabricmc.net/v2/versions/loader/$minecraftVersion/$loaderVersion/profile/json"

        Files.createDirectories(targetDir)

        // All three checks must pass. isProfileComplete reads the profile again and checks the
        // library jars on disk, so a deleted jar forces the full path below.
        if (Files.exists(ready) && Files.exists(profilePath) && isProfileComplete(versionId)) {
            return@withContext FabricInstance(
                versionId = versionId,
                versionDir = targetDir,
                mainClass = json.decodeFromString(FabricProfileJson.serializer(), profilePath.readText()).mainClass,
                profileFile = profilePath,
                base = vanillaVersion,
            )
        }

        // A cached file is reused only if it can be read and decodes. Otherwise the value is null
        // and the profile is downloaded.
        val cachedProfile = profilePath.takeIf(Files::exists)
            ?.let { path -> runCatching { path.readText() }.getOrNull() }
            ?.takeIf(::isValidProfile)

        val rawProfile = cachedProfile ?: run {
            // Removes a stale or undecodable file before fetching a replacement.
            Files.deleteIfExists(profilePath)
            FileLogger.info("Downloading Fabric profile from $downloadUrl")
            val response = httpClient.get(downloadUrl)
            if (!response.status.isSuccess()) {
                throw IllegalStateException(
                    "Fabric $loaderVersion недоступен для Minecraft $minecraftVersion (HTTP ${response.status.value}).",
                )
            }
            val body = response.body<String>()
            // The body is validated before it is written, so a bad response never replaces the
            // stored profile.
            if (!isValidProfile(body)) {
                throw IllegalStateException(
                    "Не удалось прочитать профиль Fabric $loaderVersion для Minecraft $minecraftVersion. Попробуйте снова.",
                )
            }
            SafeFileStore.writeText(profilePath, body, false)
            body
        }

        // On a decode failure, both the profile and the marker are deleted, so the next call
        // starts from a fresh download.
        val profile = runCatching {
            json.decodeFromString(FabricProfileJson.serializer(), rawProfile)
        }.getOrElse { error ->
            Files.deleteIfExists(profilePath)
            Files.deleteIfExists(ready)
            FileLogger.error("Failed to parse Fabric profile", error)
            throw IllegalStateException("Не удалось прочитать профиль Fabric. Попробуйте снова.", error)
        }

        // A single semaphore with 16 permits is shared by every LibraryResolver in this install.
        val semaphore = Semaphore(16)

        // The async jobs run in the withContext scope. awaitAll keeps the library order, and
        // filterNotNull drops resolvers that return no task.
        val downloads = profile.libraries
            .map { library ->
                async { LibraryResolver(library, semaphore, this@FabricInstaller).resolve() }
            }
            .awaitAll()
            .filterNotNull()

        FileLogger.info("Downloading Fabric libraries (${downloads.size})")
        libraryInstaller.downloadAll(downloads)

        ready.parent?.let { Files.createDirectories(it) }
        SafeFileStore.writeText(ready, versionId, false)

        FabricInstance(
            versionId = versionId,
            versionDir = targetDir,
            mainClass = profile.mainClass,
            profileFile = profilePath,
            base = vanillaVersion,
        )
    }

    /**
     * For repo "repo/" and path "a/b.jar", this requests "repo/a/b.jar.sha1". It returns the
     * trimmed body only when that body is exactly 40 characters long. Any exception, or a body of
     * a different length, yields null.
     */
    internal suspend fun fetchSha1(repoUrl: String, path: String): String? =
        runCatching {
            val url = "${repoUrl.trimEnd('/')}/$path.sha1"
            val response = httpClient.get(url)
            response.bodyAsText().trim().takeIf { it.length == 40 }
        }.getOrNull()

    private fun isProfileComplete(versionId: String): Boolean {
        val path = LauncherPaths.minecraftMetaDir.resolve("versions").resolve(versionId).resolve("$versionId.json")
        if (!Files.exists(path)) return false
        val profile = runCatching {
            json.decodeFromString(FabricProfileJson.serializer(), path.readText())
        }.getOrNull() ?: return false

        // A coordinate such as net.fabricmc:fabric-loader:0.15.0 maps to
        // net/fabricmc/fabric-loader/0.15.0/fabric-loader-0.15.0.jar under libraries. Names with
        // fewer than three parts count as present, and any parts after the third are ignored.
        return profile.libraries.all { library ->
            val parts = library.name.split(":")
            if (parts.size < 3) return@all true
            val pathStr = parts[0].replace('.', '/') + "/" + parts[1] + "/" + parts[2] + "/" + parts[1] + "-" + parts[2] + ".jar"
            Files.exists(LauncherPaths.minecraftMetaDir.resolve("libraries").resolve(pathStr))
        }
    }

    private fun isValidProfile(rawProfile: String): Boolean =
        runCatching {
            json.decodeFromString(FabricProfileJson.serializer(), rawProfile)
        }.isSuccess

    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }

    /**
     * The marker file is named fabric-<loader>-<minecraft>.ready and lives directly in the meta
     * directory, not in the version directory.
     */
    companion object ReadyMarkers {
        // Marker written once the profile and its libraries have been installed.
        fun getReadyMarker(mcVersion: String, loaderVer: String): Path =
            LauncherPaths.minecraftMetaDir.resolve("fabric-$loaderVer-$mcVersion.ready")
    }
}
