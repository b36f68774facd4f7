/*
 * Installs a given Forge version into the launcher's directory tree and returns what is needed to
 * launch it. `install` first checks a ready-marker file, the version JSON and every listed
 * library. If any is missing, it downloads the installer jar into the cache, then builds the
 * version JSON: either in-process from `install_profile.json` or by running the installer with an
 * external Java. Afterwards it queues the listed libraries for the `Downloader` and writes the
 * marker last. `setStatusListener` and `setJavaPath` only take effect if called before `install`.
 */
package dev.dorravo.launcher.forge

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.Downloader
import dev.dorravo.launcher.http.HttpClientFactory
import dev.dorravo.launcher.java.JavaDiscovery
import dev.dorravo.launcher.logging.LauncherLog
import dev.dorravo.launcher.minecraft.GameInstance
import dev.dorravo.launcher.minecraft.MinecraftSetup
import dev.dorravo.launcher.neoforge.NeoForgeInstallResult
import dev.dorravo.launcher.neoforge.NeoForgeProfileJson
import dev.dorravo.launcher.neoforge.NeoForgeUtil

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.jvm.javaio.copyTo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipInputStream

import kotlin.io.path.absolutePathString
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * The primary constructor takes an explicit `HttpClient`; the public secondary constructor builds
 * one through `HttpClientFactory`.
 */
class ForgeInstaller private constructor(
    private val mcVersion: String,
    private val forgeVersion: String,
    private val downloader: Downloader,
    private val httpClient: HttpClient,
) {
    /**
     * Unknown keys are ignored so that extra fields in Forge's JSON do not make decoding fail.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Starts as a no-op, so status messages only reach the log until a listener is set.
     */
    private var statusListener: (String) -> Unit = {}
    /**
     * When null, or when it does not point to a regular file, `runInstaller` falls back to the
     * Java of the running JVM.
     */
    private var javaPath: Path? = null

    constructor(mcVersion: String, forgeVersion: String, downloader: Downloader) :
        this(mcVersion, forgeVersion, downloader, HttpClientFactory.create())

    /**
     * Blocking file I/O and the installer process both run on `Dispatchers.Default`.
     */
    suspend fun install(instance: GameInstance): NeoForgeInstallResult = withContext(
        Dispatchers.Default
    ) {
        // For example, forgeVersion "47.2.0" gives id "forge-47.2.0", the folder
        // versions/forge-47.2.0 and the file forge-47.2.0.json.
        val id = "forge-$forgeVersion"
        val versionDir = LauncherPaths.root().resolve("versions").resolve(id)
        Files.createDirectories(versionDir)
        val readyFile = readyPath(mcVersion, forgeVersion)
        val versionJson = versionDir.resolve("$id.json")
        // The fast path needs all three checks to pass; a version JSON that cannot be parsed
        // counts as missing libraries, which forces a full reinstall.
        if (readyFile.exists() && versionJson.exists() && librariesPresent(versionJson)) return@withContext result(
            id,
            versionDir,
            versionJson,
            instance
        )
        reportStatus("Скачивание Forge $forgeVersion…")
        val installer = downloadInstaller()
        reportStatus("Установка Forge…")
        if (ForgeVersionRules.requiresInstaller(mcVersion)) {
            processInstaller(installer, versionDir, id)
        } else {
            // A failed external run is not fatal here; it only changes the status text before the
            // jar's own version.json is extracted as a fallback.
            val ok = runInstaller(installer)
            val imported = versionDir.resolve("$id.json")
            if (!imported.exists()) {
                if (!ok) reportStatus("Извлечение профиля Forge из установщика…")
                writeVersionJson(installer, versionDir, id)
            }
            if (!versionJson.exists()) {
                check(imported.exists()) { "Не удалось установить Forge $forgeVersion" }
            }
            if (!versionJson.exists() && imported.exists()) {
                versionJson.writeText(imported.readText())
            }
        }
        // This single check covers both branches, so neither one can return without a version
        // JSON.
        check(versionJson.exists()) { "Не удалось установить Forge $forgeVersion" }
        // The cached jar is deleted only after success, so a failed attempt leaves it for
        // `downloadInstaller` to reuse.
        installer.deleteIfExists()
        // The result is built by parsing the JSON before the libraries are downloaded, so a
        // malformed file fails before any network work.
        val result = result(id, versionDir, versionJson, instance)
        val libs = readLibraries(versionJson)
        if (libs.isNotEmpty()) {
            reportStatus("Скачивание библиотек Forge (${libs.size})…")
            downloader.downloadAll(libs)
        }
        // The marker is written last, so an interrupted library download leaves no marker and the
        // next call repeats the work.
        readyFile.parent?.let { Files.createDirectories(it) }
        readyFile.writeText(id)
        reportStatus("Forge $forgeVersion готов")
        result
    }

    private suspend fun downloadInstaller(): Path {
        val cached = LauncherPaths.cache()
            .resolve("forge-$forgeVersion-installer.jar")
        cached.parent?.let { Files.createDirectories(it) }
        // A cached jar is reused as is, without any size or checksum check.
        if (cached.exists()) return cached
        // Both `{v}` placeholders are replaced with the same forgeVersion.
        val url = "https://maven.minecraftforge.net/net/minecraftforge/forge/{v}/forge-{v}-installer.jar".replace(
            "{v}",
            forgeVersion,
        )
        // The download goes to a ".part" sibling and is then moved into place, so an interrupted
        // transfer never appears under the cached name.
        val part = cached.resolveSibling("${cached.fileName}.part")
        Files.newOutputStream(part).use { out ->
            httpClient.prepareGet(url).execute().bodyAsChannel().copyTo(out)
        }
        Files.move(part, cached, StandardCopyOption.REPLACE_EXISTING)
        return cached
    }

    // Writes the version info from install_profile.json and extracts the bundled Forge library.
    private fun processInstaller(
        installerPath: Path,
        versionDir: Path,
        versionId: String,
    ) {
        // The version JSON is written before the library entry is searched for, so a missing entry
        // still leaves the JSON on disk; the absent ready marker makes the next `install` redo the
        // work.
        val versionJson = versionDir.resolve("$versionId.json")
        val profileJson = readEntryText(installerPath, "install_profile.json")
            ?: error("install_profile.json not found in Forge installer")
        val profile = ForgeVersionRules.parseInstallProfile(profileJson)
        val modern = json.encodeToString(
            ForgeLegacyVersionInfo.serializer(),
            profile.versionInfo,
        )
        versionJson.writeText(modern)
        val libraryEntry = profile.install.filePath
        var libraryWritten = false
        // The scan stops at the first entry whose name equals filePath or ends with "/" plus
        // filePath.
        ZipInputStream(Files.newInputStream(installerPath)).use { zip ->
            for (entry in generateSequence { zip.nextEntry }) {
                if (entry.name == libraryEntry || entry.name.endsWith("/$libraryEntry")) {
                    writeLibraryFile(profile, zip)
                    libraryWritten = true
                    break
                }
            }
        }
        check(libraryWritten) { "Entry $libraryEntry not found in Forge installer" }
    }

    /**
     * The `ZipInputStream` is positioned at the current entry, so `copyTo` copies only that
     * entry's bytes. Any existing file at the destination is overwritten.
     */
    private fun writeLibraryFile(profile: ForgeInstallProfileRoot, stream: InputStream) {
        val dest = LauncherPaths.root().resolve("libraries").resolve(toLibraryPath(profile.install.path))
        dest.parent?.let { Files.createDirectories(it) }
        Files.newOutputStream(dest).use { out -> stream.copyTo(out) }
    }

    /**
     * The loop does not stop at a match, so if several entries end in version.json, the last one
     * wins. A missing installer returns silently and leaves the failure to the check in `install`.
     */
    private fun writeVersionJson(installerPath: Path, versionDir: Path, versionId: String) {
        if (!installerPath.exists()) return
        ZipInputStream(Files.newInputStream(installerPath)).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                if (entry.name == "version.json" || entry.name.endsWith("/version.json")) {
                    val text = zip.readBytes().decodeToString()
                    val dest = versionDir.resolve("$versionId.json")
                    dest.writeText(text)
                }
            }
        }
    }

    /**
     * Returns the first entry named exactly `name` or ending in "/" plus `name`, or null when the
     * jar or the entry is missing.
     */
    private fun readEntryText(path: Path, name: String): String? {
        if (!path.exists()) return null
        ZipInputStream(Files.newInputStream(path)).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                if (entry.name == name || entry.name.endsWith("/$name")) {
                    return zip.readBytes().decodeToString()
                }
            }
        }
        return null
    }

    /**
     * Java is picked in this order: the configured `javaPath`, then the executable under
     * "java.home", and otherwise an error.
     */
    private fun runInstaller(installerPath: Path): Boolean {
        val java = javaPath?.takeIf { it.toFile().isFile }
            ?: JavaDiscovery.javaExecutable(Path.of(System.getProperty("java.home")))
            ?: error("Java not found for Forge installation")
        val gameDir = LauncherPaths.root()
        MinecraftSetup.prepare(gameDir)
        val process = ProcessBuilder(
            java.toString(),
            "-jar",
            installerPath.absolutePathString(),
            "--installClient",
            gameDir.absolutePathString(),
        )
            .directory(gameDir.toFile())
            .redirectErrorStream(true)
            .start()
        // stderr is merged into stdout and read to the end before `waitFor`, so the child cannot
        // block on a full output pipe.
        val log = process.inputStream.bufferedReader().readText()
        val code = process.waitFor()
        // A non-zero exit code is logged together with the installer's output and reported as
        // false instead of thrown.
        if (code != 0) {
            LauncherLog.error("Forge installer failed ($code): $log")
            return false
        }
        return true
    }

    /**
     * An empty library list counts as present, because `all` is true on an empty collection.
     */
    private fun librariesPresent(versionJson: Path): Boolean {
        if (!versionJson.exists()) return false
        val rules = runCatching { ForgeVersionRules.parse(versionJson.readText()) }.getOrNull() ?: return false
        return rules.libraryNames.all { name ->
            LauncherPaths.root().resolve("libraries").resolve(toLibraryPath(name)).exists()
        }
    }

    /**
     * Handles two JSON layouts. In the legacy one, libraries already on disk are skipped. In the
     * other, decoded as `NeoForgeProfileJson`, every library gets a task, with the URL and path
     * taken from its artifact or built from its coordinate.
     */
    private fun readLibraries(versionJson: Path): List<DownloadTask> {
        val content = versionJson.readText()
        val tasks = mutableListOf<DownloadTask>()
        if (ForgeVersionRules.isLegacy(content)) {
            val modern = json.decodeFromString(ForgeLegacyVersionInfo.serializer(), content)
            ForgeVersionRules.libraryList(modern.libraries).forEach { lib ->
                val dest = LauncherPaths.root().resolve("libraries").resolve(toLibraryPath(lib.name))
                // Libraries already on disk are not downloaded again
                if (dest.exists()) return@forEach
                // Without an explicit URL, libraries in the "net.minecraftforge:" group use the
                // Forge maven and all others use the Minecraft library host. The trailing "/" is
                // trimmed so the join does not double it.
                val repo = (lib.url ?: if (lib.name.startsWith("net.minecraftforge:")) {
                    "https://maven.minecraftforge.net"
                } else {
                    "https://libraries.minecraft.net"
                }).trimEnd('/')
                tasks += DownloadTask(
                    name = lib.name,
                    url = "$repo/${toLibraryPath(lib.name)}",
                    destination = dest,
                    sha1 = lib.checksums?.firstOrNull(),
                )
            }
            return tasks
        }
        val profile = json.decodeFromString(NeoForgeProfileJson.serializer(), content)
        profile.libraries.forEach { lib ->
            val artifact = lib.downloads?.artifact
            val libraryPath = artifact?.path ?: toLibraryPath(lib.name)
            tasks += DownloadTask(
                name = lib.name,
                url = artifact?.url ?: "${(lib.url ?: "https://maven.minecraftforge.net/").trimEnd('/')}/$libraryPath",
                destination = LauncherPaths.root().resolve("libraries").resolve(
                    libraryPath,
                ),
                sha1 = artifact?.sha1,

                )
        }
        return tasks
    }

    /**
     * Throws if `ForgeVersionRules.parse` cannot read the JSON.
     */
    private fun result(
        versionId: String,
        versionDir: Path,
        versionJson: Path,
        instance: GameInstance,
    ): NeoForgeInstallResult {
        val rules = ForgeVersionRules.parse(versionJson.readText())
        return NeoForgeInstallResult(
            versionId,
            versionDir,
            rules.mainClass,
            versionJson,
            instance,
            rules.javaMajor,
            rules.minecraftArguments,
            rules.extraJvmArgs,
        )
    }

    /**
     * The listener is called first, then the message is logged.
     */
    private fun reportStatus(message: String) {
        statusListener(message)
        LauncherLog.info(message)
    }

    fun setStatusListener(listener: (String) -> Unit) {
        statusListener = listener
    }

    fun setJavaPath(path: Path) {
        javaPath = path
    }

    companion object {
        /**
         * For example, mc "1.20.1" and forge "47.2.0" give "forge-47.2.0-1.20.1.ready" in the
         * launcher root.
         */
        fun readyPath(mc: String, forge: String): Path =
            LauncherPaths.root().resolve("forge-$forge-$mc.ready")

        fun resolveArguments(arguments: List<String>, gameDir: Path): List<String> =
            NeoForgeUtil.resolveArguments(arguments, gameDir)
    }

    /**
     * Turns a colon-separated coordinate into a repository path. For example,
     * "org.ow2.asm:asm:9.5" gives "org/ow2/asm/asm/9.5/asm-9.5.jar", and "a.b:c:1:natives:zip"
     * gives "a/b/c/1/c-1-natives.zip". Fewer than three parts throws, and parts after the fifth
     * are ignored.
     */
    private fun toLibraryPath(name: String): String {
        val parts = name.split(":")
        require(parts.size >= 3) { "Invalid library name: $name" }
        val group = parts[0]
        val artifact = parts[1]
        val version = parts[2]
        val classifier = parts.getOrNull(3)
        val ext = parts.getOrNull(4) ?: "jar"
        val file = if (classifier != null) "$artifact-$version-$classifier.$ext" else "$artifact-$version.$ext"
        return "${group.replace('.', '/')}/$artifact/$version/$file"
    }
}
