/*
 * Installs one NeoForge version into the shared Minecraft meta directory and returns a
 * NeoForgeInstance describing it. The installer jar is downloaded with a required SHA-1 and run
 * with a chosen Java. If that leaves no profile, version.json is pulled out of the jar instead.
 * Every library the profile lists is then downloaded, and a ready marker is written last. Set
 * setOnStatus and setJavaPath before install, because both are read while it runs. Later calls can
 * return straight from the stored profile without touching the network.
 */
package dev.dorravo.launcher.neoforge

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.download.Sha1Fetcher
import dev.dorravo.launcher.http.ApiClient
import dev.dorravo.launcher.java.JavaDiscovery
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.minecraft.GameVersion
import dev.dorravo.launcher.minecraft.MinecraftDirectories
import dev.dorravo.launcher.storage.ProcessRunner
import dev.dorravo.launcher.storage.SafeFileStore
import io.ktor.client.HttpClient
import java.nio.file.Files
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Installs a specific NeoForge version.
 * Pipeline: download the installer jar, run `java -jar installer.jar --installClient ...`,
 * read `versions/<id>/<id>.json`, then download the profile's libraries.
 */
class NeoForgeInstaller(
    private val minecraftVersion: String,
    private val neoForgeVersion: String,
    private val downloader: FileDownloader,
    private val httpClient: HttpClient = ApiClient.getClient(),
) {
    /**
     * ignoreUnknownKeys lets profiles carry fields that NeoForgeProfileJson does not model without
     * failing to decode.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * A no-op default, so emitStatus is safe to call when no listener was set.
     */
    private var onStatus: (String) -> Unit = {}
    /**
     * Null makes runInstaller fall back to the java under the running JVM's java.home.
     */
    private var javaPath: java.nio.file.Path? = null

    fun setOnStatus(listener: (String) -> Unit) {
        onStatus = listener
    }

    /** Java 25 executable used for running the NeoForge installer. */
    fun setJavaPath(path: java.nio.file.Path) {
        javaPath = path
    }

    suspend fun install(version: GameVersion): NeoForgeInstance = withContext(Dispatchers.IO) {
        val versionId = "neoforge-" + neoForgeVersion
        val metaRoot = LauncherPaths.minecraftMetaDir
        val versionDir = metaRoot.resolve("versions").resolve(versionId)
        Files.createDirectories(versionDir)
        val readyMarker = readyMarkerPath(minecraftVersion, neoForgeVersion)

        // Fast path: already installed and verified
        val profileFile = versionDir.resolve(versionId + ".json")
        // The marker alone is not enough, because isInstalled also requires every listed library
        // file. One deleted jar sends the call through the full pipeline again.
        if (Files.exists(readyMarker) && Files.exists(profileFile) && isInstalled(profileFile)) {
            val profile = json.decodeFromString<NeoForgeProfileJson>(profileFile.readText())
            return@withContext NeoForgeInstance(
                versionId, versionDir,
                profile.mainClass, profileFile, version, profile.arguments
            )
        }

        emitStatus("Скачивание NeoForge $neoForgeVersion…")
        val installerJar = downloadInstaller()

        emitStatus("Установка NeoForge…")
        // The result only changes the status text below. A failed run is not fatal as long as a
        // profile ends up on disk.
        val installerOk = runInstaller(installerJar)
        // Installer writes ${versionId}.json in versionDir
        val installedProfile = versionDir.resolve(versionId + ".json")
        // Extraction runs whenever the profile is missing, whether the installer reported success
        // or failure.
        if (!Files.exists(installedProfile)) {
            if (!installerOk) {
                emitStatus("Извлечение профиля NeoForge из установщика…")
            }
            extractProfile(installerJar, versionDir, versionId)
        }

        // profileFile and installedProfile resolve to the same path here, so this checks that the
        // profile exists after install and extraction.
        if (!Files.exists(profileFile) && !Files.exists(installedProfile)) {
            throw IllegalStateException("Не удалось установить NeoForge $neoForgeVersion")
        }
        // Deletion happens only after a profile is confirmed. When the throw above fires, the jar
        // stays in the downloads directory.
        Files.deleteIfExists(installerJar)

        // Ensure our expected path exists
        if (!Files.exists(profileFile) && Files.exists(installedProfile)) {
            // The third argument is passed as false, the same as at every other
            // SafeFileStore.writeText call here.
            SafeFileStore.writeText(profileFile, installedProfile.readText(), false)
        }

        val profile = json.decodeFromString<NeoForgeProfileJson>(profileFile.readText())

        // Download the profile's libraries
        val libTasks = profile.libraries.map { lib -> libraryDownloadTask(lib) }
        // A profile with no libraries skips the downloader and the status message.
        if (libTasks.isNotEmpty()) {
            emitStatus("Скачивание библиотек NeoForge (" + libTasks.size + ")…")
            downloader.downloadAll(libTasks)
        }

        // The marker is written only after all libraries are downloaded. If a download is
        // interrupted, no marker exists and the next call reinstalls.
        readyMarker.parent?.let { Files.createDirectories(it) }
        SafeFileStore.writeText(readyMarker, versionId, false)
        emitStatus("NeoForge $neoForgeVersion готов")

        NeoForgeInstance(
            versionId = versionId,
            versionDir = versionDir,
            mainClass = profile.mainClass,
            profileFile = profileFile,
            base = version,
            launchArguments = profile.arguments
        )
    }

    /**
     * The jar's SHA-1 is fetched from the same URL first, and a missing hash aborts the install.
     * requireHash makes the downloader insist on a match.
     */
    private suspend fun downloadInstaller(): java.nio.file.Path {
        val dest = LauncherPaths.downloadsDir.resolve("neoforge-$neoForgeVersion-installer.jar")
        dest.parent?.let { Files.createDirectories(it) }
        val url = "https://maven.neoforged.net/releases/net/neoforged/neoforge/$neoForgeVersion/neoforge-$neoForgeVersion-installer.jar"
        val sha1 = Sha1Fetcher.fetchSha1(httpClient, url)
            ?: throw IllegalStateException(
                "Не удалось получить SHA-1 для установщика NeoForge $neoForgeVersion — установка отменена"
            )
        downloader.downloadFile(
            dev.dorravo.launcher.download.DownloadTask(
                "neoforge-$neoForgeVersion-installer",
                url,
                dest,
                sha1,
                requireHash = true
            )
        )
        return dest
    }

    private suspend fun runInstaller(installerJar: java.nio.file.Path): Boolean {
        // A configured path is used only if it names an existing regular file. Otherwise the
        // launcher's own JVM is tried.
        val java = javaPath?.takeIf { it.toFile().isFile }
            ?: JavaDiscovery.javaExecutable(java.nio.file.Path.of(System.getProperty("java.home")))
        if (java == null) {
            throw IllegalStateException("Java 25 not found for NeoForge installation")
        }

        val instanceDir = LauncherPaths.minecraftMetaDir
        MinecraftDirectories.prepare(instanceDir)
        // --installClient targets minecraftMetaDir, the same root where install reads
        // versions/<id> and libraries.
        val pb = ProcessBuilder(
            java.toString(), "-jar", installerJar.toAbsolutePath().toString(),
            "--installClient", instanceDir.toAbsolutePath().toString()
        ).directory(instanceDir.toFile())

        val result = ProcessRunner.runInterruptibly(pb)
        // A null exit code counts as -1, so it is treated as a failure.
        val exitCode = result.exitCode ?: -1
        val output = result.output
        // A timeout is only logged here. The exit-code check below decides the result.
        if (result.isTimedOut) {
            FileLogger.error("Installer timed out after 10 minutes")
        }
        if (exitCode != 0) {
            FileLogger.error("NeoForge installer failed (" + exitCode + "): " + output)
            return false
        }
        return true
    }

    /**
     * A profile that cannot be read or decoded counts as not installed. Libraries are checked for
     * existence only, not by hash.
     */
    private fun isInstalled(profileFile: java.nio.file.Path): Boolean {
        if (!Files.exists(profileFile)) return false
        val profile = runCatching {
            json.decodeFromString<NeoForgeProfileJson>(profileFile.readText())
        }.getOrNull() ?: return false
        for (lib in profile.libraries) {
            val relPath = libraryPath(lib)
            val file = LauncherPaths.minecraftMetaDir.resolve("libraries").resolve(relPath)
            if (!Files.exists(file)) return false
        }
        return true
    }

    private fun libraryPath(lib: NeoForgeProfileLibrary): String {
        val artifact = lib.downloads?.artifact
        // An explicit artifact path wins, and otherwise the Maven coordinate is converted.
        return if (artifact?.path != null) artifact.path else toMavenPath(lib.name)
    }

    /**
     * Converts group:artifact:version[:classifier[:ext]] to a repository path, with ext defaulting
     * to jar. For example, "a.b:c:1.0:x:zip" becomes "a/b/c/1.0/c-1.0-x.zip". Fewer than three
     * parts throws, and this escapes isInstalled because only decoding is wrapped there.
     */
    private fun toMavenPath(name: String): String {
        val parts = name.split(":")
        if (parts.size < 3) throw IllegalArgumentException("Invalid library name: $name")
        val group = parts[0].replace('.', '/')
        val artifact = parts[1]
        val version = parts[2]
        val classifier = parts.getOrNull(3)
        val ext = parts.getOrNull(4) ?: "jar"
        val fileName = if (classifier != null) {
            artifact + "-" + version + "-" + classifier + "." + ext
        } else {
            artifact + "-" + version + "." + ext
        }
        return group + "/" + artifact + "/" + version + "/" + fileName
    }

    private fun libraryDownloadTask(lib: NeoForgeProfileLibrary): DownloadTask {
        val relPath = libraryPath(lib)
        val artifact = lib.downloads?.artifact
        val url = artifact?.url
        // Without an artifact URL, the library's own repository URL or the NeoForge releases
        // repository is used. Trailing slashes are trimmed so the join has exactly one slash.
        val urlFinal = if (url != null) url else (lib.url ?: "https://maven.neoforged.net/releases/").trimEnd('/') + "/" + relPath
        val dest = LauncherPaths.minecraftMetaDir.resolve("libraries").resolve(relPath)
        // The SHA-1 may be null, and no hash is required here, unlike the installer jar.
        return DownloadTask(lib.name, urlFinal, dest, artifact?.sha1)
    }

    /**
     * Matches version.json at the jar root or inside any directory. If several match, each is
     * written in turn, so the last one wins. readBytes reads only up to the end of the current
     * entry.
     */
    private fun extractProfile(installerJar: java.nio.file.Path, versionDir: java.nio.file.Path, versionId: String) {
        if (!Files.exists(installerJar)) return
        java.util.zip.ZipInputStream(Files.newInputStream(installerJar)).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                if (entry.name == "version.json" || entry.name.endsWith("/version.json")) {
                    val data = zis.readBytes()
                    val content = String(data, Charsets.UTF_8)
                    SafeFileStore.writeText(versionDir.resolve(versionId + ".json"), content, false)
                }
                entry = zis.nextEntry
            }
        }
    }

    /**
     * The listener is called before the message is logged.
     */
    private fun emitStatus(status: String) {
        onStatus.invoke(status)
        FileLogger.info(status)
    }

    companion object {
        /**
         * Both versions are in the marker name, so the same NeoForge build on another Minecraft
         * version needs its own marker.
         */
        fun readyMarkerPath(minecraftVersion: String, neoForgeVersion: String): java.nio.file.Path {
            return LauncherPaths.minecraftMetaDir
                .resolve("neoforge-$neoForgeVersion-$minecraftVersion.ready")
        }

        /**
         * Replaces only the literal ${library_directory} placeholder with the absolute library
         * path. Any other placeholder is left as it is.
         */
        fun substituteLibraryDirectory(args: List<String>, libraryRoot: java.nio.file.Path): List<String> {
            val dir = libraryRoot.toAbsolutePath().toString()
            return args.map { it.replace("\${library_directory}", dir) }
        }
    }
}
