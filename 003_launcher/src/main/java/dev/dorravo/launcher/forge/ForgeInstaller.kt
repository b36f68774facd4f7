/*
 * Installs a Forge version into the launcher's shared Minecraft data directory and returns a
 * NeoForgeInstance that describes how to launch it. install first checks for a ready marker, the
 * version JSON and every listed library on disk. If all three are present it returns at once.
 * Otherwise it downloads the installer jar with a required SHA-1 and builds the version JSON: for
 * legacy Minecraft versions it unpacks install_profile.json, and for others it runs the installer
 * with --installClient, falling back to copying version.json out of the jar. It then queues
 * library downloads and writes the ready marker last. setProgressListener and setJavaPath only
 * take effect if called before install.
 */
package dev.dorravo.launcher.forge

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.download.Sha1Fetcher
import dev.dorravo.launcher.java.JavaDiscovery
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.minecraft.GameVersion
import dev.dorravo.launcher.minecraft.MinecraftDirectories
import dev.dorravo.launcher.neoforge.NeoForgeInstance
import dev.dorravo.launcher.neoforge.NeoForgeInstaller
import dev.dorravo.launcher.neoforge.NeoForgeProfileJson
import dev.dorravo.launcher.http.ApiClient
import dev.dorravo.launcher.storage.ProcessRunner
import dev.dorravo.launcher.storage.SafeFileStore
import io.ktor.client.HttpClient
import java.io.InputStream
import java.nio.file.Path
import java.util.zip.ZipInputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Installs a specific Minecraft + Forge version.
 */
class ForgeInstaller
/**
 * The HttpClient is used only to fetch the installer's SHA-1, and the public constructor supplies
 * ApiClient's client.
 */
private constructor(
    private val minecraftVersion: String,
    private val forgeVersion: String,
    private val downloader: FileDownloader,
    private val httpClient: HttpClient
) {

    constructor(
        minecraftVersion: String,
        forgeVersion: String,
        downloader: FileDownloader
    ) : this(minecraftVersion, forgeVersion, downloader, ApiClient.getClient())

    // ignoreUnknownKeys lets profile JSON decode even when it carries fields the serializers do
    // not declare.
    private val json = Json { ignoreUnknownKeys = true }
    // The no-op default lets reportProgress run safely when no listener was set.
    private var progressListener: (String) -> Unit = {}
    // When this is null, or does not point to a regular file, runInstaller uses the Java
    // executable under the current java.home.
    private var javaPath: Path? = null

    // Runs on Dispatchers.IO because every step blocks on files, zip streams, a child process or
    // downloads.
    suspend fun install(gameVersion: GameVersion): NeoForgeInstance = withContext(Dispatchers.IO) {
        val versionName = "forge-$forgeVersion"
        val versionJsonDir = LauncherPaths.minecraftMetaDir.resolve("versions").resolve(versionName)
        versionJsonDir.createDirectories()
        // The marker name combines both versions, so forge 47.2.0 on 1.20.1 gives
        // forge-47.2.0-1.20.1.ready, while the JSON directory is keyed by the Forge version alone.
        val readyMarker = readyMarkerPath(minecraftVersion, forgeVersion)
        val jsonFile = versionJsonDir.resolve("$versionName.json")

        // A JSON that fails to parse makes hasAllLibraries return false, so a corrupt profile
        // triggers a full reinstall instead of an exception here.
        if (readyMarker.exists() && jsonFile.exists() && hasAllLibraries(jsonFile)) {
            val forgeJson = ForgeProfileParser.parseForgeProfile(jsonFile.readText())
            return@withContext NeoForgeInstance(
                versionName,
                versionJsonDir,
                forgeJson.mainClass,
                jsonFile,
                gameVersion,
                forgeJson.launchArguments,
                forgeJson.legacyMinecraftArguments,
                forgeJson.assets
            )
        }

        reportProgress("Скачивание Forge $forgeVersion…")
        val installerJar = download()
        reportProgress("Установка Forge…")
        // Legacy versions never execute the installer: the version JSON is built from
        // install_profile.json, and the bundled Forge jar is copied into the libraries tree.
        if (ForgeProfileParser.isLegacyVersion(minecraftVersion)) {
            extractInstallProfile(installerJar, versionJsonDir, versionName)
        } else {
            // The installer's result only chooses the progress message, and whether a JSON file
            // exists decides success.
            val installed = runInstaller(installerJar)
            val installedJson = versionJsonDir.resolve("$versionName.json")
            if (!installedJson.exists()) {
                if (!installed) {
                    reportProgress("Извлечение профиля Forge из установщика…")
                }
                extractVersionJson(installerJar, versionJsonDir, versionName)
            }
            // The install fails here when neither the installer nor the jar extraction produced a
            // version JSON.
            if (!jsonFile.exists() && !installedJson.exists()) {
                throw IllegalStateException("Не удалось установить Forge $forgeVersion")
            }
            if (!jsonFile.exists() && installedJson.exists()) {
                SafeFileStore.writeText(jsonFile, installedJson.readText(), false)
            }
        }

        // This check also covers the legacy branch, which writes the JSON without checking it.
        if (!jsonFile.exists()) {
            throw IllegalStateException("Не удалось установить Forge $forgeVersion")
        }
        // The installer jar is removed only after a JSON exists, so a failed install leaves it in
        // the downloads directory.
        installerJar.deleteIfExists()

        val forgeJson = ForgeProfileParser.parseForgeProfile(jsonFile.readText())

        // For legacy profiles, libraries already on disk without a checksum are left out of this
        // list.
        val libs = collectLibraries(jsonFile)
        if (libs.isNotEmpty()) {
            reportProgress("Скачивание библиотек Forge (${libs.size})…")
            downloader.downloadAll(libs)
        }

        // The marker is written only after the libraries finish downloading, so an interrupted run
        // leaves no marker and the next call reinstalls.
        readyMarker.parent?.createDirectories()
        SafeFileStore.writeText(readyMarker, versionName, false)

        reportProgress("Forge $forgeVersion готов")

        NeoForgeInstance(
            versionName,
            versionJsonDir,
            forgeJson.mainClass,
            jsonFile,
            gameVersion,
            forgeJson.launchArguments,
            forgeJson.legacyMinecraftArguments,
            forgeJson.assets
        )
    }

    fun setProgressListener(listener: (String) -> Unit) {
        progressListener = listener
    }

    fun setJavaPath(path: Path) {
        javaPath = path
    }

    private fun reportProgress(message: String) {
        progressListener(message)
        FileLogger.info(message)
    }

    // The SHA-1 is fetched before any download, and a missing hash aborts the install; requireHash
    // makes the downloader insist on it.
    private suspend fun download(): Path {
        val installerFile =
            LauncherPaths.downloadsDir.resolve("forge-$forgeVersion-installer.jar")
        installerFile.parent?.createDirectories()

        val installerUrl =
            "https://maven.minecraftforge.net/net/minecraftforge/forge/$forgeVersion/forge-$forgeVersion-installer.jar"

        val sha1 = Sha1Fetcher.fetchSha1(httpClient, installerUrl)
            ?: throw IllegalStateException(
                "Не удалось получить SHA-1 для установщика Forge $forgeVersion — установка отменена"
            )

        downloader.downloadFile(
            DownloadTask(
                id = "forge-$forgeVersion-installer",
                url = installerUrl,
                destination = installerFile,
                expectedSha1 = sha1,
                requireHash = true
            )
        )
        return installerFile
    }

    private suspend fun runInstaller(installerJar: Path): Boolean {
        // Precedence is the configured javaPath if it is a file, then java.home's executable, and
        // otherwise an exception.
        val javaExe = javaPath?.takeIf { it.toFile().isFile }
            ?: JavaDiscovery.javaExecutable(Path.of(System.getProperty("java.home")))
            ?: throw IllegalStateException("Java not found for Forge installation")
        val dataDir = LauncherPaths.minecraftMetaDir
        // The data directory is prepared before the installer runs, because it is both the install
        // target and the working directory.
        MinecraftDirectories.prepare(dataDir)
        val result =
            ProcessRunner.runInterruptibly(
                ProcessBuilder(
                    javaExe.toString(),
                    "-jar",
                    installerJar.toAbsolutePath().toString(),
                    "--installClient",
                    dataDir.toAbsolutePath().toString()
                ).directory(dataDir.toFile())
            )

        val output = result.output
        // A missing exit code becomes -1 and counts as failure. A timeout is only logged, and the
        // exit code still decides the result.
        val exitCode = result.exitCode ?: -1
        if (result.isTimedOut) {
            FileLogger.error("Installer timed out after 10 minutes")
        }

        return if (exitCode != 0) {
            FileLogger.error("Forge installer failed ($exitCode): $output")
            false
        } else {
            true
        }
    }

    // Library presence is checked only at the path derived from each coordinate by mavenPath, not
    // at any explicit artifact path.
    private fun hasAllLibraries(versionJson: Path): Boolean {
        if (!versionJson.exists()) return false
        val json =
            runCatching {
                ForgeProfileParser.parseForgeProfile(versionJson.readText())
            }.getOrNull()
                ?: return false
        return json.libraryNames.all { coord ->
            LauncherPaths.minecraftMetaDir.resolve("libraries").resolve(mavenPath(coord)).exists()
        }
    }

    /** Converts a "group:artifact:version[:classifier[:extension]]" name into its Maven repository path. */
    private fun mavenPath(name: String): String {
        // For example, net.minecraftforge:forge:1.12.2-14.23.5.2859:universal becomes
        // net/minecraftforge/forge/1.12.2-14.23.5.2859/forge-1.12.2-14.23.5.2859-universal.jar. A
        // name with fewer than three parts throws IllegalArgumentException.
        val parts = name.split(":")
        require(parts.size >= 3) { "Invalid library name: $name" }
        val group = parts[0]
        val artifact = parts[1]
        val version = parts[2]
        val classifier = parts.getOrNull(3)
        val extension = parts.getOrNull(4) ?: "jar"
        val fileName =
            if (classifier != null) "$artifact-$version-$classifier.$extension"
            else "$artifact-$version.$extension"
        return group.replace('.', '/') + "/" + artifact + "/" + version + "/" + fileName
    }

    // The versionInfo block is written out as the version JSON. The installer is then scanned for
    // the entry at install.filePath, which is copied to the library path derived from
    // install.path.
    private fun extractInstallProfile(
        installerJar: Path,
        dataDir: Path,
        versionName: String
    ) {
        val versionJson = dataDir.resolve("$versionName.json")

        val profileJsonText =
            readZipEntryText(installerJar, "install_profile.json")
                ?: throw IllegalStateException("install_profile.json not found in Forge installer")

        val profile = ForgeProfileParser.parseInstallProfile(profileJsonText)

        SafeFileStore.writeText(
            versionJson,
            json.encodeToString(ForgeLegacyVersionInfo.serializer(), profile.versionInfo),
            false
        )

        val libRelativePath = profile.install.filePath

        ZipInputStream(installerJar.inputStream()).use { zis ->
            for (entry in generateSequence { zis.nextEntry }) {
                val name = entry.name
                // An entry matches by exact name or as a suffix after a slash, so a copy nested in
                // a folder is also found.
                if (name == libRelativePath || name.endsWith("/$libRelativePath")) {
                    copyLibraryFromInstaller(profile, zis)
                    // Returning from inside use closes the stream and exits the function, so the
                    // throw below runs only when no entry matched.
                    return
                }
            }
        }

        throw IllegalStateException("Entry $libRelativePath not found in Forge installer")
    }

    private fun copyLibraryFromInstaller(
        profile: ForgeInstallProfileRoot,
        zipStream: InputStream
    ) {
        // The stream is positioned at the matched entry, so copyTo reads only that entry's bytes
        // and overwrites any existing file.
        val libDest = LauncherPaths.minecraftMetaDir.resolve("libraries").resolve(mavenPath(profile.install.path))

        libDest.parent?.createDirectories()

        libDest.outputStream().use { output ->
            zipStream.copyTo(output)
        }
    }

    // Returns the first matching entry decoded as UTF-8, or null if the jar is missing or no entry
    // matches.
    private fun readZipEntryText(jarPath: Path, entryName: String): String? {
        if (!jarPath.exists()) return null
        ZipInputStream(jarPath.inputStream()).use { zis ->
            for (entry in generateSequence { zis.nextEntry }) {
                val name = entry.name
                if (name == entryName || name.endsWith("/$entryName")) {
                    return zis.readBytes().decodeToString()
                }
            }
        }
        return null
    }

    /** Copies every version.json found in the installer to the version directory. */
    private fun extractVersionJson(installerJar: Path, versionDir: Path, versionName: String) {
        // Each matching entry overwrites the same target, so the last version.json in the jar's
        // entry order is the one kept.
        if (!installerJar.exists()) return
        ZipInputStream(installerJar.inputStream()).use { zis ->
            for (entry in generateSequence { zis.nextEntry }) {
                val name = entry.name
                if (name == "version.json" || name.endsWith("/version.json")) {
                    val text = zis.readBytes().decodeToString()
                    SafeFileStore.writeText(versionDir.resolve("$versionName.json"), text, false)
                }
            }
        }
    }

    private fun collectLibraries(versionJson: Path): List<DownloadTask> {
        val text = versionJson.readText()
        // Legacy profiles are decoded as ForgeLegacyVersionInfo and filtered by
        // ForgeProfileParser, and the first checksum, if any, becomes the expected SHA-1.
        if (ForgeProfileParser.isLegacyProfile(text)) {
            val info = json.decodeFromString(ForgeLegacyVersionInfo.serializer(), text)
            return ForgeProfileParser.filterLibraries(info.libraries).mapNotNull { library ->
                val relativePath = mavenPath(library.name)
                val target = LauncherPaths.minecraftMetaDir.resolve("libraries").resolve(relativePath)
                // An existing library without a checksum cannot be verified, so it is kept as is.
                if (target.exists() && library.checksums?.firstOrNull() == null) {
                    return@mapNotNull null
                }
                // A base URL listed on the library wins, with trailing slashes trimmed. Otherwise
                // net.minecraftforge artifacts use the Forge Maven and everything else uses
                // libraries.minecraft.net.
                val baseUrl = library.url?.trimEnd('/')
                    ?: if (library.name.startsWith("net.minecraftforge:")) "https://maven.minecraftforge.net"
                    else "https://libraries.minecraft.net"
                DownloadTask(
                    id = library.name,
                    url = "$baseUrl/$relativePath",
                    destination = target,
                    expectedSha1 = library.checksums?.firstOrNull()
                )
            }
        }

        // Modern profiles turn every library into a task, including ones already on disk.
        val profile = json.decodeFromString(NeoForgeProfileJson.serializer(), text)
        return profile.libraries.map { library ->
            val artifactPath = library.downloads?.artifact?.path ?: mavenPath(library.name)
            val artifact = library.downloads?.artifact
            // The URL falls back to the library's base URL, or the Forge Maven, joined with the
            // artifact path. The SHA-1 stays null when there is no artifact entry.
            val url = artifact?.url
                ?: ((library.url ?: "https://maven.minecraftforge.net/").trimEnd('/') + "/" + artifactPath)
            val destination = LauncherPaths.minecraftMetaDir.resolve("libraries").resolve(artifactPath)
            DownloadTask(
                id = library.name,
                url = url,
                destination = destination,
                expectedSha1 = artifact?.sha1
            )
        }
    }

    companion object {
        /**
         * This is public so other code can locate the marker by the same naming rule that install
         * uses.
         */
        fun readyMarkerPath(minecraftVersion: String, forgeVersion: String): Path =
            LauncherPaths.minecraftMetaDir.resolve("forge-$forgeVersion-$minecraftVersion.ready")

        /**
         * Library-directory substitution in launch arguments is delegated unchanged to
         * NeoForgeInstaller.
         */
        fun resolveProfileLibraries(arguments: List<String>, baseDir: Path): List<String> =
            NeoForgeInstaller.substituteLibraryDirectory(arguments, baseDir)
    }
}
