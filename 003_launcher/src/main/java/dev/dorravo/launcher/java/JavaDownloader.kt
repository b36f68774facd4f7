/*
 * Picks a Zulu JRE archive for a Java major version and the current OS and CPU, and estimates the
 * disk space it needs. It installs through JavaDownloadAndInstallTask on the IO dispatcher. It
 * also recovers a JRE swap interrupted by a crash, using the sibling directories "<target>.new"
 * and "<target>.old" recorded in a journal entry. The internal helpers check, unpack and search
 * the archives, and each archive kind is chosen by its file suffix.
 */
package dev.dorravo.launcher.java

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.files.SafePaths
import dev.dorravo.launcher.recovery.JournalEntry
import java.io.BufferedInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object JavaDownloader {

    /**
     * Returns null for any major version other than 8, 17, 21 or 25, and also when specForPlatform
     * finds no matching platform.
     */
    fun specForMajor(majorVersion: Int): JavaDownloadSpec? = when (majorVersion) {
        8 -> specForPlatform(8,
            "https://cdn.azul.com/zulu/bin/zulu8.82.0.21-ca-jre8.0.432-win_x64.zip",
            "https://cdn.azul.com/zulu/bin/zulu8.82.0.21-ca-jre8.0.432-linux_x64.tar.gz",
            "https://cdn.azul.com/zulu/bin/zulu8.82.0.21-ca-jre8.0.432-macosx_aarch64.tar.gz",
            "https://cdn.azul.com/zulu/bin/zulu8.82.0.21-ca-jre8.0.432-macosx_x64.tar.gz",
            45_000_000L)

        17 -> specForPlatform(17,
            "https://cdn.azul.com/zulu/bin/zulu17.56.15-ca-jre17.0.14-win_x64.zip",
            "https://cdn.azul.com/zulu/bin/zulu17.56.15-ca-jre17.0.14-linux_x64.tar.gz",
            "https://cdn.azul.com/zulu/bin/zulu17.56.15-ca-jre17.0.14-macosx_aarch64.tar.gz",
            "https://cdn.azul.com/zulu/bin/zulu17.56.15-ca-jre17.0.14-macosx_x64.tar.gz",
            48_000_000L)

        21 -> specForPlatform(21,
            "https://cdn.azul.com/zulu/bin/zulu21.40.17-ca-jre21.0.6-win_x64.zip",
            "https://cdn.azul.com/zulu/bin/zulu21.40.17-ca-jre21.0.6-linux_x64.tar.gz",
            "https://cdn.azul.com/zulu/bin/zulu21.40.17-ca-jre21.0.6-macosx_aarch64.tar.gz",
            "https://cdn.azul.com/zulu/bin/zulu21.40.17-ca-jre21.0.6-macosx_x64.tar.gz",
            50_000_000L)

        25 -> specForPlatform(25,
            "https://cdn.azul.com/zulu/bin/zulu25.32.21-ca-jre25.0.2-win_x64.zip",
            "https://cdn.azul.com/zulu/bin/zulu25.32.21-ca-jre25.0.2-linux_x64.tar.gz",
            "https://cdn.azul.com/zulu/bin/zulu25.32.21-ca-jre25.0.2-macosx_aarch64.tar.gz",
            "https://cdn.azul.com/zulu/bin/zulu25.32.21-ca-jre25.0.2-macosx_x64.tar.gz",
            55_000_000L)

        else -> null
    }

    /**
     * For example, an archive size of 50_000_000 gives 60_000_000 + 100_000_000 = 160_000_000
     * bytes.
     */
    fun estimateRequiredBytes(spec: JavaDownloadSpec): Long {
        // Размер архива с запасом 20% плюс 100 МБ
        return (spec.archiveSizeBytes * 1.2).toLong() + 100_000_000L
    }

    private fun specForPlatform(majorVersion: Int, windows: String, linux: String, macAarch: String, macX64: String, size: Long): JavaDownloadSpec? {
        // The order of these checks matters: isMacAmd64 only tests that the arch contains "64",
        // and "aarch64" matches it too, so an ARM Mac must be caught by isMacAarch64 first.
        val url = when {
            isWindowsAmd64() -> windows
            isLinuxAmd64() -> linux
            isMacAarch64() -> macAarch
            isMacAmd64() -> macX64
            else -> return null
        }
        // The size is the fixed estimate passed by specForMajor, not a size read from the server.
        return JavaDownloadSpec(majorVersion, url, size, "zulu$majorVersion")
    }

    suspend fun downloadAndInstall(
        fileDownloader: FileDownloader,
        majorVersion: Int,
        target: Path = LauncherPaths.jreDir(majorVersion),
        onStatus: (String) -> Unit = {}
    ): JavaInstallation =
        withContext(Dispatchers.IO, JavaDownloadAndInstallTask(majorVersion, onStatus, fileDownloader, target))

    /** Восстановление прерванной при сбое процесса замены JRE. */
    fun recoverInterrupted(entry: JournalEntry) {
        // An entry with no "target" key leaves nothing to recover.
        val target = entry.data["target"] as String? ?: return
        val targetPath = Path.of(target)
        val newHome = targetPath.resolveSibling(targetPath.fileName.toString() + ".new")
        val oldHome = targetPath.resolveSibling(targetPath.fileName.toString() + ".old")
        // A target that exists is treated as finished or untouched, so only the leftovers are
        // cleaned up.
        if (!Files.exists(targetPath)) {
            when {
                // The new JRE is restored only if it passes JavaDiscovery.probeJavaHome. Otherwise
                // the code falls back to the old JRE, if it is still there.
                Files.exists(newHome) && JavaDiscovery.probeJavaHome(newHome, 30) != null ->
                    Files.move(newHome, targetPath)
                Files.exists(oldHome) -> Files.move(oldHome, targetPath)
            }
        }
        // When neither sibling could be restored, both are kept so that a later run can still
        // recover them.
        if (Files.exists(targetPath)) {
            deleteTree(oldHome)
            deleteTree(newHome)
        }
    }

    internal fun deleteTree(dir: Path) {
        if (!Files.exists(dir)) return
        dir.toFile().deleteRecursively()
    }

    /**
     * Переносит управляемую JRE лаунчера из [currentHome] в [newHome].
     *
     * @param currentHome путь текущей JRE лаунчера (или null, если её ещё нет)
     * @return путь JavaHome, где JRE лежит после переноса
     */
    suspend fun migrateManagedJava(currentHome: Path?, newHome: Path): Path = withContext(Dispatchers.IO) {
        // With no JRE to move, the caller gets the new location back without any copy.
        if (currentHome == null || !Files.isDirectory(currentHome)) return@withContext newHome
        if (currentHome.toAbsolutePath().normalize() == newHome.toAbsolutePath().normalize()) return@withContext currentHome
        newHome.parent?.let { Files.createDirectories(it) }
        // Clearing the destination first means no files from an earlier partial copy are mixed
        // into the new tree.
        deleteTree(newHome)
        // Копирование вместо перемещения, чтобы перенос работал и между разными дисками
        currentHome.toFile().copyRecursively(newHome.toFile(), overwrite = true)
        // The source is deleted only after copyRecursively returns, so a failed copy throws before
        // the original is lost.
        deleteTree(currentHome)
        newHome
    }

    /**
     * Both executable names are accepted on every OS.
     */
    private fun isJavaHome(path: Path): Boolean =
        Files.exists(path.resolve("bin/java")) || Files.exists(path.resolve("bin/java.exe"))

    // --- платформа ---

    private fun isWindowsAmd64(): Boolean {
        val name = System.getProperty("os.name").lowercase(java.util.Locale.ROOT)
        val arch = System.getProperty("os.arch")
        return name.contains("win") && (arch.contains("64"))
    }

    private fun isLinuxAmd64(): Boolean {
        val name = System.getProperty("os.name").lowercase(java.util.Locale.ROOT)
        val arch = System.getProperty("os.arch")
        return name.contains("linux") && (arch.contains("64"))
    }

    private fun isMacAarch64(): Boolean {
        val name = System.getProperty("os.name").lowercase(java.util.Locale.ROOT)
        val arch = System.getProperty("os.arch")
        return name.contains("mac") && arch.contains("aarch64")
    }

    private fun isMacAmd64(): Boolean {
        val name = System.getProperty("os.name").lowercase(java.util.Locale.ROOT)
        val arch = System.getProperty("os.arch")
        return name.contains("mac") && (arch.contains("64"))
    }

    /**
     * Any URL that is neither .tar.gz nor .zip gets ".bin", which archiveIsValid rejects and
     * extractArchive fails on.
     */
    internal fun archiveExt(url: String): String = when {
        url.endsWith(".tar.gz") -> ".tar.gz"
        url.endsWith(".zip") -> ".zip"
        else -> ".bin"
    }

    internal fun archiveIsValid(archive: Path): Boolean {
        return try {
            // A missing or empty file fails at once, before any stream is opened.
            if (!Files.exists(archive) || Files.size(archive) == 0L) return false
            val buffer = ByteArray(8192)
            when {
                // A zip with no entries at all counts as invalid. Otherwise every entry is read to
                // the end, so CRC or truncation errors surface as exceptions.
                archive.toString().endsWith(".zip") -> ZipInputStream(BufferedInputStream(Files.newInputStream(archive))).use { zis ->
                    zis.nextEntry ?: return false
                    // Все записи читаются до конца, чтобы выявить повреждения
                    do {
                        while (zis.read(buffer) >= 0) { /* drain */ }
                        zis.closeEntry()
                    } while (zis.nextEntry != null)
                    true
                }
                // Only the gzip layer is fully decompressed, so a damaged tar structure inside a
                // sound gzip stream still passes.
                archive.toString().endsWith(".tar.gz") -> GZIPInputStream(BufferedInputStream(Files.newInputStream(archive))).use { gz ->
                    while (gz.read(buffer) >= 0) { /* drain */ }
                    return true
                }
                else -> false
            }
        } catch (e: Throwable) {
            // Any error, including I/O failures and corrupt data, just marks the archive as
            // invalid instead of reaching the caller.
            false
        }
    }

    internal fun extractArchive(archive: Path, target: Path) {
        when {
            archive.toString().endsWith(".zip") -> extractZip(archive, target)
            archive.toString().endsWith(".tar.gz") -> extractTarGz(archive, target)
            else -> error("Unsupported archive: $archive")
        }
    }

    private fun extractZip(archive: Path, target: Path) {
        ZipInputStream(BufferedInputStream(Files.newInputStream(archive))).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                // Each entry name is resolved through SafePaths.resolveWithinOrThrow against the
                // target rather than by a plain resolve.
                val output = SafePaths.resolveWithinOrThrow(target, entry.name, "Архив Java")
                if (entry.isDirectory) {
                    Files.createDirectories(output)
                } else {
                    // Parent directories are created here because a zip may list files without
                    // separate directory entries.
                    output.parent?.let { Files.createDirectories(it) }
                    // Files.newOutputStream truncates an existing file, so a re-extraction
                    // overwrites earlier content.
                    Files.newOutputStream(output).use { out -> zis.copyTo(out) }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
    }

    private fun extractTarGz(archive: Path, target: Path) {
        // This depends on a tar executable on the PATH. Also, tar -C needs the target directory to
        // exist already, and nothing here creates it.
        val process = ProcessBuilder("tar", "-xzf", archive.toString(), "-C", target.toString())
            .inheritIO()
            .start()
        val exit = process.waitFor()
        // A non-zero exit throws IllegalStateException. The tar output itself has already gone to
        // the launcher's console through inheritIO.
        if (exit != 0) error("tar exited with $exit while unpacking Java")
    }

    /**
     * The whole tree is walked with no depth limit, starting with the root itself. The first
     * directory holding bin/java or bin/java.exe wins, and null means none was found.
     */
    internal fun findJavaHome(root: Path): Path? =
        Files.walk(root).use { stream -> stream.filter { isJavaHome(it) }.findFirst().orElse(null) }
}
