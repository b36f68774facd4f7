/*
 * Downloads, unpacks and installs a Java runtime of one major version into targetDir, returning
 * the probed installation. The steps run in a fixed order: check the version and platform spec,
 * reuse or discard the cached archive, check disk space, empty targetDir, download if needed,
 * extract to a scratch directory, copy the found Java home into targetDir, clean up, then probe.
 * onStatus is called before each phase. The archive and scratch directory sit under the launcher
 * root, named by major version.
 */
package dev.dorravo.launcher.java

import dev.dorravo.launcher.Launcher
import dev.dorravo.launcher.download.AssetDownloader
import dev.dorravo.launcher.download.DiskSpaceCheck
import dev.dorravo.launcher.download.DownloadRequest
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import kotlinx.coroutines.CoroutineScope

internal class JavaDownloaderDownloadAndInstallClosure3(
    private val majorVersion: Int,
    private val onStatus: (String) -> Unit,
    private val targetDir: Path,
    private val engine: AssetDownloader
) : suspend (CoroutineScope) -> JavaInstallation {

    override suspend fun invoke(scope: CoroutineScope): JavaInstallation {
        // A failed require throws IllegalArgumentException before anything on disk is touched.
        require(MinecraftJavaRequirements.hasDownloadPackage(majorVersion)) {
            "Java $majorVersion cannot be downloaded by the launcher"
        }
        val spec = JavaDownloader.specForMajor(majorVersion)
            ?: error("Java $majorVersion auto-download is not configured for this platform")
        val archivePath = Launcher.Directories.root().resolve(
            "java$majorVersion-archive${JavaDownloader.archiveExt(spec.url)}"
        )
        // A cached archive that passes validation is reused and the download step is skipped. A
        // damaged one is deleted so that the download starts from a clean destination.
        val archiveValid = Files.exists(archivePath) && JavaDownloader.archiveIsValid(archivePath)
        if (Files.exists(archivePath) && !archiveValid) {
            Files.deleteIfExists(archivePath)
        }
        val partPath = archivePath.resolveSibling("${archivePath.fileName}.part")
        // Bytes already on disk reduce the space still needed: the full archive size if it is
        // valid, else the size of any leftover .part file.
        val alreadyDownloaded = when {
            archiveValid -> spec.archiveSizeBytes
            Files.exists(partPath) -> Files.size(partPath)
            else -> 0L
        }

        onStatus("Проверка свободного места на диске…")
        val homeDir = Launcher.Directories.root()
        // The floor of 100,000,000 bytes keeps some headroom. For example, an estimate of 500 MB
        // with 450 MB already present gives 50 MB, which is raised to 100 MB.
        val required = (JavaDownloader.estimateRequiredBytes(spec) - alreadyDownloaded)
            .coerceAtLeast(100_000_000L)
        val usable = Files.getFileStore(homeDir).usableSpace
        val disk = DiskSpaceCheck(required, usable, usable >= required)
        if (!disk.isSufficient) {
            throw IllegalArgumentException(
                "Not enough disk space: need ${"%.1f".format(disk.requiredGb)} GB, " +
                    "have ${"%.1f".format(disk.availableGb)} GB"
            )
        }

        onStatus("Подготовка каталога установки…")
        if (Files.exists(targetDir)) {
            // Reverse order visits children before their parents, so each directory is empty when
            // it is deleted.
            Files.walk(targetDir).sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
        }
        Files.createDirectories(targetDir)

        if (!archiveValid) {
            onStatus("Скачивание Java $majorVersion…")
            engine.download(
                DownloadRequest(
                    id = "java$majorVersion",
                    url = spec.url,
                    destination = archivePath,
                    expectedSizeBytes = spec.archiveSizeBytes,
                    required = true
                )
            )
            // The archive is checked again after the download, so a truncated or corrupt file
            // never reaches extraction.
            if (!JavaDownloader.archiveIsValid(archivePath)) {
                throw IllegalStateException("Downloaded Java archive is incomplete or damaged")
            }
        }

        val extractDir = Launcher.Directories.root().resolve("java$majorVersion-extract")
        if (Files.exists(extractDir)) {
            Files.walk(extractDir).sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
        }
        Files.createDirectories(extractDir)

        onStatus("Распаковка Java $majorVersion…")
        JavaDownloader.extractArchive(archivePath, extractDir)

        val javaHome = JavaDownloader.findJavaHome(extractDir)
            ?: error("Could not find Java home in downloaded archive")

        onStatus("Копирование файлов Java…")
        Files.walk(javaHome).use { stream ->
            stream.forEach { source ->
                val relative = javaHome.relativize(source)
                val dest = targetDir.resolve(relative)
                // Files that already exist are not overwritten. targetDir was emptied above, so
                // normally every file is copied.
                if (source.toFile().isDirectory) {
                    Files.createDirectories(dest)
                } else {
                    dest.parent?.let { Files.createDirectories(it) }
                    if (!Files.exists(dest)) {
                        Files.copy(source, dest)
                    }
                }
            }
        }

        // Cleanup.
        if (Files.exists(extractDir)) {
            Files.walk(extractDir).sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
        }
        // The archive is removed only after the copy succeeds. If an earlier step throws, a valid
        // archive stays and can be reused on the next run.
        Files.deleteIfExists(archivePath)

        onStatus("Проверка установки Java…")
        // A null probe result becomes an IllegalStateException, even though the files are already
        // in targetDir.
        return JavaDiscovery.probeJavaHome(targetDir)
            ?: error("Downloaded Java $majorVersion failed validation")
    }
}
