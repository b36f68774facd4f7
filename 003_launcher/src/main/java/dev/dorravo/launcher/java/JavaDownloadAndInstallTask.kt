/*
 * Downloads, checks and installs a Java runtime for one major version, then returns the
 * installation probed at its final path. A valid cached archive is reused and a partial one is
 * resumed. The task checks disk space, extracts into a scratch folder and copies the Java home
 * into a sibling ".new" directory. It probes that directory, then swaps it into place under a
 * journal entry. onStatus gets progress messages in order, and any failure is thrown from require
 * or error.
 */
package dev.dorravo.launcher.java

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.download.DiskSpaceInfo
import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.recovery.JournalStore
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

internal class JavaDownloadAndInstallTask(
    private val majorVersion: Int,
    private val onStatus: (String) -> Unit,
    private val engine: FileDownloader,
    private val targetDir: Path,
) : suspend (CoroutineScope) -> JavaInstallation {

    override suspend fun invoke(scope: CoroutineScope): JavaInstallation {
        require(MinecraftJavaRequirements.hasDownloadPackage(majorVersion)) { "Java $majorVersion cannot be downloaded by the launcher" }
        val spec = JavaDownloader.specForMajor(majorVersion)
            ?: error("Java $majorVersion auto-download is not configured for this platform")
        val archive = LauncherPaths.downloadsDir.resolve("java$majorVersion-archive${JavaDownloader.archiveExt(spec.url)}")
        val validExisting = Files.exists(archive) && JavaDownloader.archiveIsValid(archive)
        // A cached archive that fails validation is deleted, so the download starts from scratch
        // instead of extracting a bad file.
        if (Files.exists(archive) && !validExisting) Files.deleteIfExists(archive)
        val partial = archive.resolveSibling("${archive.fileName}.part")
        // Bytes already on disk lower the space needed: a valid archive counts in full, otherwise
        // any .part file the resumable download would continue from.
        val alreadyDownloaded = when {
            validExisting -> Files.size(archive)
            Files.exists(partial) -> Files.size(partial)
            else -> 0L
        }
        onStatus("Проверка свободного места на диске…")
        // The requirement never drops below 100,000,000 bytes; an estimate of 300,000,000 with
        // 250,000,000 already downloaded gives 50,000,000, which is raised to 100,000,000.
        val requiredBytes = maxOf(JavaDownloader.estimateRequiredBytes(spec) - alreadyDownloaded, 100_000_000L)
        val availableBytes = Files.getFileStore(LauncherPaths.downloadsDir).usableSpace
        val disk = DiskSpaceInfo(requiredBytes, availableBytes, availableBytes >= requiredBytes)
        require(disk.sufficient) {
            "Not enough disk space: need ${"%.1f".format(disk.requiredGB)} GB, have ${"%.1f".format(disk.availableGB)} GB"
        }

        if (!validExisting) {
            onStatus("Скачивание Java $majorVersion…")
            engine.downloadFile(
                DownloadTask(
                    id = "java$majorVersion",
                    url = spec.url,
                    destination = archive,
                    approxTotalBytes = spec.archiveSizeBytes,
                    resume = true,
                ),
            )
            // Checked again after downloading, so a failed or truncated transfer stops here before
            // extraction.
            if (!JavaDownloader.archiveIsValid(archive)) error("Downloaded Java archive is incomplete or damaged")
        }

        val newDir = targetDir.resolveSibling("${targetDir.fileName}.new")
        val backupDir = targetDir.resolveSibling("${targetDir.fileName}.old")
        // Leftovers from an earlier attempt are cleared so the copy and extraction start from
        // empty directories.
        JavaDownloader.deleteTree(newDir)
        val extractDir = LauncherPaths.downloadsDir.resolve("java$majorVersion-extract")
        JavaDownloader.deleteTree(extractDir)
        Files.createDirectories(extractDir)

        onStatus("Распаковка Java $majorVersion…")
        JavaDownloader.extractArchive(archive, extractDir)
        val javaHome = JavaDownloader.findJavaHome(extractDir) ?: error("Could not find Java home in downloaded archive")
        onStatus("Копирование файлов Java…")
        // Only the tree under the found Java home is copied, so newDir becomes the Java home
        // itself, whatever folders the archive had above it.
        Files.walk(javaHome).use { paths ->
            paths.forEach { source ->
                val dest = newDir.resolve(javaHome.relativize(source).toString())
                if (source.toFile().isDirectory) {
                    Files.createDirectories(dest)
                } else {
                    dest.parent?.let { Files.createDirectories(it) }
                    Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
                }
            }
        }
        JavaDownloader.deleteTree(extractDir)

        onStatus("Проверка установки Java…")
        // The new tree is probed before targetDir is touched, so a broken download never replaces
        // the current install.
        if (JavaDiscovery.probeJavaHome(newDir, 30) == null) {
            JavaDownloader.deleteTree(newDir)
            error("Downloaded Java $majorVersion failed validation")
        }
        // The journal entry allows recovery if the directory swap below is interrupted.
        val journal = JournalStore.create(
            key = "java-$majorVersion",
            type = "JAVA_INSTALL",
            phase = "SWAP",
            data = mapOf("target" to targetDir.toString())
        )
        JavaDownloader.deleteTree(backupDir)
        // The existing install is kept as backupDir until newDir has been moved in, and the
        // journal is cleared only after that move.
        if (Files.exists(targetDir)) Files.move(targetDir, backupDir)
        Files.move(newDir, targetDir)
        JournalStore.clear(journal.key)
        JavaDownloader.deleteTree(backupDir)
        Files.deleteIfExists(archive)
        return JavaDiscovery.probeJavaHome(targetDir, 30)
            ?: error("Downloaded Java $majorVersion failed validation")
    }
}
