/*
 * Installs a NeoForge loader version into the launcher's Minecraft directory and returns the
 * profile data needed to launch it. install first checks for a ready marker, the profile JSON and
 * every library file it lists; if all three are present it returns straight away. Otherwise it
 * downloads the installer jar and runs it with a Java executable, copying version.json out of the
 * jar when no profile was written. It then downloads the profile's libraries and writes the
 * marker. setLogger and setJavaPath only take effect if called before install.
 */
package dev.dorravo.launcher.neoforge

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.Downloader
import dev.dorravo.launcher.http.HttpClientFactory
import dev.dorravo.launcher.java.JavaDiscovery
import dev.dorravo.launcher.logging.LauncherLog
import dev.dorravo.launcher.minecraft.GameInstance
import dev.dorravo.launcher.minecraft.MinecraftSetup
import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.request.prepareGet
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.copyTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * The private constructor takes the HTTP client directly, while the public one builds it with
 * HttpClientFactory.create().
 */
class NeoForgeInstaller private constructor(
    private val minecraftVersion: String,
    private val version: String,
    private val downloader: Downloader,
    private val httpClient: HttpClient,
) {

    /**
     * ignoreUnknownKeys lets profile decoding skip JSON fields that NeoForgeProfileJson does not
     * declare, instead of throwing on them.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Defaults to a no-op, so until setLogger is called, log messages reach only LauncherLog.
     */
    private var logger: (String) -> Unit = {}

    constructor(minecraftVersion: String, version: String, downloader: Downloader) :
        this(minecraftVersion, version, downloader, HttpClientFactory.create())

    /**
     * While null, runInstaller falls back to the Java found under the java.home system property.
     */
    private var javaPath: Path? = null

    fun setLogger(logger: (String) -> Unit) {
        this.logger = logger
    }

    fun setJavaPath(javaPath: Path) {
        this.javaPath = javaPath
    }

    /**
     * Runs on Dispatchers.IO because of blocking file, zip and process work. Failures from check,
     * the download or decoding propagate to the caller.
     */
    suspend fun install(instance: GameInstance): NeoForgeInstallResult = withContext(Dispatchers.IO) {
        val versionId = "neoforge-$version"
        val versionsDir = LauncherPaths.minecraftDir().resolve("versions")
        val versionDir = versionsDir.resolve(versionId).apply { Files.createDirectories(this) }
        val readyMarker = readyMarkerPath(minecraftVersion, version)
        val profileJson = versionDir.resolve("$versionId.json")

        // A single missing library file fails isInstalled, so the whole slow path reruns,
        // including the installer.
        if (readyMarker.exists() && profileJson.exists() && isInstalled(profileJson)) {
            val profile = json.decodeFromString<NeoForgeProfileJson>(profileJson.readText())
            return@withContext NeoForgeInstallResult(
                versionId = versionId,
                versionDir = versionDir,
                mainClass = profile.mainClass,
                profileJson = profileJson,
                instance = instance,
                arguments = profile.arguments,
            )
        }

        log("Скачивание NeoForge $version…")
        val installerJar = downloadInstaller()

        log("Установка NeoForge…")
        // A non-zero installer exit is only logged, and installation continues with extraction
        // from the jar.
        val installerRan = runInstaller(installerJar)
        // Without a written profile, take the version.json bundled in the installer jar.
        if (!profileJson.exists()) {
            if (!installerRan) {
                log("Извлечение профиля NeoForge из установщика…")
            }
            // Extraction writes to versionDir/versionId.json, the same path as profileJson, so the
            // check below sees its result.
            extractVersionJson(installerJar, versionDir, versionId)
        }
        check(profileJson.exists()) {
            "Не удалось установить NeoForge $version"
        }

        // The jar is deleted only once a profile exists. If the check throws, the jar stays, and
        // downloadInstaller reuses it on the next call.
        installerJar.deleteIfExists()
        if (!profileJson.exists() && versionDir.resolve("$versionId.json").exists()) {
            profileJson.writeText(versionDir.resolve("$versionId.json").readText())
        }

        val profile = json.decodeFromString<NeoForgeProfileJson>(profileJson.readText())
        // Every library in the profile becomes a task, including ones that may already be on disk.
        val tasks = profile.libraries.map { it.toDownloadTask() }
        if (tasks.isNotEmpty()) {
            log("Скачивание библиотек NeoForge (${tasks.size})…")
            downloader.downloadAll(tasks)
        }

        // The marker is written last, so a failure while downloading libraries leaves no marker
        // and the next call redoes the install.
        readyMarker.parent?.let { Files.createDirectories(it) }
        readyMarker.writeText(versionId)
        log("NeoForge $version готов")

        NeoForgeInstallResult(
            versionId = versionId,
            versionDir = versionDir,
            mainClass = profile.mainClass,
            profileJson = profileJson,
            instance = instance,
            arguments = profile.arguments,
        )
    }

    /**
     * An existing jar at the final path is reused without any check. New downloads go to a .part
     * file that is then moved into place, so an interrupted download never leaves a partial jar
     * under the final name.
     */
    private suspend fun downloadInstaller(): Path {
        val installerDir = LauncherPaths.installerDir()
        val jarPath = installerDir.resolve("neoforge-$version-installer.jar")
        jarPath.parent?.let { Files.createDirectories(it) }
        if (jarPath.exists()) {
            return jarPath
        }

        val url = "https://maven.neoforged.net/releases/net/neoforged/neoforge/$version/" +
            "neoforge-$version-installer.jar"
        val partPath = jarPath.resolveSibling("${jarPath.fileName}.part")
        try {
            partPath.outputStream().use { output ->
                val response = httpClient.prepareGet(url).execute()
                // A non-2xx status throws inside the try, so the .part file is still deleted.
                check(response.status.isSuccess()) {
                    "Не удалось скачать NeoForge $version: ${response.status}"
                }
                response.bodyAsChannel().copyTo(output)
            }
            Files.move(partPath, jarPath, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Throwable) {
            partPath.deleteIfExists()
            throw e
        }
        return jarPath
    }

    /**
     * A profile that cannot be read or decoded counts as not installed instead of throwing. A
     * profile with no libraries counts as installed.
     */
    private fun isInstalled(profileJson: Path): Boolean {
        if (!profileJson.exists()) return false
        val profile = runCatching {
            json.decodeFromString<NeoForgeProfileJson>(profileJson.readText())
        }.getOrNull() ?: return false

        return profile.libraries.all { lib ->
            LauncherPaths.minecraftDir()
                .resolve("libraries")
                .resolve(libraryPath(lib))
                .exists()
        }
    }

    private fun runInstaller(installerJar: Path): Boolean {
        // Java is chosen in this order: the configured path if it is a regular file, then the
        // executable under java.home. If neither is found, error throws IllegalStateException.
        val java = javaPath?.takeIf { it.toFile().isFile }
            ?: JavaDiscovery.javaExecutable(Path.of(System.getProperty("java.home")))
            ?: error("Java 25 not found for NeoForge installation")

        val minecraftDir = LauncherPaths.minecraftDir()
        MinecraftSetup.ensure(minecraftDir)

        val process = ProcessBuilder(
            java.toString(),
            "-jar",
            installerJar.toAbsolutePath().toString(),
            "--installClient",
            minecraftDir.toAbsolutePath().toString(),
        )
            .directory(minecraftDir.toFile())
            .redirectErrorStream(true)
            .start()

        // stderr is merged into stdout, so reading this one stream to the end drains all output
        // before waitFor, and the child cannot stall on an unread pipe.
        val output = process.inputStream.bufferedReader().readText()
        val exit = process.waitFor()
        if (exit != 0) {
            LauncherLog.error("NeoForge installer failed ($exit): $output")
            return false
        }
        return true
    }

    private fun extractVersionJson(installerJar: Path, targetDir: Path, versionId: String) {
        if (!installerJar.exists()) return
        ZipInputStream(Files.newInputStream(installerJar)).use { zip ->
            var entry: ZipEntry? = zip.nextEntry
            while (entry != null) {
                // Both a top-level and a nested version.json match. If several entries match, each
                // overwrites the target file, so the last one in zip order wins.
                if (entry.name == "version.json" || entry.name.endsWith("/version.json")) {
                    val content = zip.readBytes().decodeToString()
                    targetDir.resolve("$versionId.json").writeText(content)
                }
                entry = zip.nextEntry
            }
        }
    }

    private fun NeoForgeProfileLibrary.toDownloadTask(): DownloadTask {
        val relative = libraryPath(this)
        val url = downloads?.artifact?.url
            ?: this.url?.trimEnd('/')?.let { base -> "$base/$relative" }
            ?: "https://maven.neoforged.net/releases/$relative"
        return DownloadTask(
            url = url,
            destination = LauncherPaths.minecraftDir().resolve("libraries").resolve(relative),
            sha1 = downloads?.artifact?.sha1,
            name = name,
        )
    }

    private fun log(message: String) {
        logger(message)
        LauncherLog.info(message)
    }

    companion object {
        /**
         * The marker sits in the Minecraft directory root and is keyed by both versions, so each
         * NeoForge and Minecraft pair has its own marker.
         */
        fun readyMarkerPath(minecraftVersion: String, version: String): Path =
            LauncherPaths.minecraftDir().resolve("neoforge-$version-$minecraftVersion.ready")

        /**
         * Each literal ${library_directory} placeholder is replaced with the absolute library
         * path; arguments without it pass through unchanged.
         */
        fun resolveLibraryDirectory(arguments: List<String>, libraryDir: Path): List<String> {
            val dir = libraryDir.toAbsolutePath().toString()
            return arguments.map { it.replace("\${library_directory}", dir) }
        }

        private fun libraryPath(lib: NeoForgeProfileLibrary): String =
            lib.downloads?.artifact?.path ?: mavenToPath(lib.name)

        /**
         * "a.b:c:1" gives "a/b/c/1/c-1.jar", and "a.b:c:1:client:zip" gives
         * "a/b/c/1/c-1-client.zip". Parts beyond the fifth are ignored, and fewer than three throw
         * IllegalArgumentException.
         */
        private fun mavenToPath(name: String): String {
            val parts = name.split(":")
            require(parts.size >= 3) { "Invalid library name: $name" }
            val (group, artifact, version) = parts
            val classifier = parts.getOrNull(3)
            val extension = parts.getOrNull(4) ?: "jar"
            val fileName = if (classifier != null) {
                "$artifact-$version-$classifier.$extension"
            } else {
                "$artifact-$version.$extension"
            }
            return "${group.replace('.', '/')}/$artifact/$version/$fileName"
        }

    }
}
