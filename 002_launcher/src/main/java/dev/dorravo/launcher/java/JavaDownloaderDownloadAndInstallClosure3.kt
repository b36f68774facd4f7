/*
 * Downloads a Java runtime of the given major version, installs it into targetDir and returns the
 * checked installation, running as a suspend function that takes a coroutine scope. It runs in
 * order: confirm a download package and platform spec exist, check free disk space, clear
 * targetDir, download the archive into the cache, unpack it into a fresh cache folder, find the
 * Java home inside it, copy that home's contents into targetDir, delete the temporary files, and
 * finally probe the result. onStatus is called before each stage so a caller can show progress.
 */
package dev.dorravo.launcher.java

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.download.DiskSpaceCheck
import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.Downloader
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Files
import java.nio.file.Path

internal class JavaDownloaderDownloadAndInstallClosure3(
    private val majorVersion: Int,
    private val onStatus: (String) -> Unit,
    private val targetDir: Path,
    private val engine: Downloader,
) : suspend (CoroutineScope) -> JavaInstallation {
    override suspend fun invoke(scope: CoroutineScope): JavaInstallation {
        if (!MinecraftJavaRequirements.hasDownloadPackage(majorVersion)) {
            throw IllegalArgumentException(
                "Java $majorVersion cannot be downloaded by the launcher",
            )
        }
        val spec = JavaDownloader.specForMajor(majorVersion)
            ?: error("Java $majorVersion auto-download is not configured for this platform")

        onStatus("Проверка свободного места на диске…")
        val launcherRoot = LauncherPaths.rootDir()
        val requiredBytes = JavaDownloader.estimateRequiredBytes(spec)
        val usableBytes = Files.getFileStore(launcherRoot).usableSpace
        // The flag is computed here, so an estimate of 250,000,000 bytes against 200,000,000
        // usable fails and throws before anything on disk is touched.
        val space = DiskSpaceCheck(requiredBytes, usableBytes, usableBytes >= requiredBytes)
        if (!space.isSufficient) {
            throw IllegalArgumentException(
                "Not enough disk space: need ${"%.1f".format(space.requiredGb)} GB, " +
                    "have ${"%.1f".format(space.availableGb)} GB",
            )
        }

        onStatus("Подготовка каталога установки…")
        if (Files.exists(targetDir)) {
            // Paths are deleted deepest first, so each directory is already empty by the time its
            // own deletion is attempted.
            Files.walk(targetDir).sorted(reverseOrder()).forEach { Files.deleteIfExists(it) }
        }
        Files.createDirectories(targetDir)

        val downloadDir = LauncherPaths.cacheDir()
        val archiveExt = JavaDownloader.archiveExt(spec.url)
        // For major 17 and an extension of ".zip" from archiveExt, the archive is named
        // "java17-archive.zip".
        val archive = downloadDir.resolve("java$majorVersion-archive$archiveExt")

        onStatus("Скачивание Java $majorVersion…")
        engine.downloadWithRetry(
            DownloadTask(
                name = "java$majorVersion",
                url = spec.url,
                outputFile = archive,
                expectedSize = spec.archiveSizeBytes,
                critical = true,
            ),
        )

        // The unpack folder is cleared first, so files left by an earlier run cannot mix with this
        // archive.
        val extractDir = LauncherPaths.cacheDir().resolve("java$majorVersion-extract")
        if (Files.exists(extractDir)) {
            Files.walk(extractDir).sorted(reverseOrder()).forEach { Files.deleteIfExists(it) }
        }
        Files.createDirectories(extractDir)

        onStatus("Распаковка Java $majorVersion…")
        JavaDownloader.extractArchive(archive, extractDir)
        val javaHome = JavaDownloader.findJavaHome(extractDir)
            ?: error("Could not find Java home in downloaded archive")

        onStatus("Копирование файлов Java…")
        // Only the contents of javaHome are copied, not the folder itself, so a file at
        // javaHome/bin/java lands at targetDir/bin/java.
        Files.walk(javaHome).use { stream ->
            stream.forEach { src ->
                val rel = javaHome.relativize(src)
                val dest = targetDir.resolve(rel)
                if (src.toFile().isDirectory) {
                    Files.createDirectories(dest)
                } else {
                    dest.parent?.let { Files.createDirectories(it) }
                    // Files.copy without options throws if the target already exists, so files
                    // already present are kept rather than replaced.
                    if (!Files.exists(dest)) {
                        Files.copy(src, dest)
                    }
                }
            }
        }

        // Cleanup runs only after the copy has finished, so if an earlier step throws, the archive
        // and the unpack folder stay in the cache.
        if (Files.exists(extractDir)) {
            Files.walk(extractDir).sorted(reverseOrder()).forEach { Files.deleteIfExists(it) }
        }
        Files.deleteIfExists(archive)

        onStatus("Проверка установки Java…")
        // The installation is built by probing targetDir itself, not the unpack folder, and a null
        // probe result is turned into an error.
        val installed = JavaDiscovery.probeJavaHome(targetDir)
            ?: error("Downloaded Java $majorVersion failed validation")

        return installed
    }
}
