/*
 * Updates a game directory that is already registered as an instance, using a .mrpack archive. It
 * reads the new pack manifest and the previously installed one, then copies the override files
 * into the directory. Next it deletes the files that only the old manifest listed, and it
 * downloads the listed files whose SHA-1 on disk does not match. Progress text goes to onStatus,
 * and the registered instance for the directory is returned.
 */
package dev.dorravo.launcher.mrpack

import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.Downloader
import dev.dorravo.launcher.instance.InstanceStore
import dev.dorravo.launcher.instance.LauncherInstance
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MrpackUpdater(
    private val downloader: Downloader,
    private val instanceRegistry: InstanceStore,
) {

    suspend fun updateModpack(
        packFile: Path,
        gameDir: Path,
        onStatus: (String) -> Unit,
    ): LauncherInstance = withContext(Dispatchers.IO) {
        val manifest = MrpackReader.readManifest(packFile)
        val previous = MrpackInstaller.readManifest(gameDir)

        onStatus("Обновление «${manifest.name}»…")
        MrpackInstaller.extractOverrides(packFile, gameDir)
        extractOverrides(packFile, gameDir)

        // Entries with no env map, or with no "client" key, are kept. Only entries whose client
        // value is exactly "unsupported" are dropped.
        val newFiles = manifest.files.filter { it.env?.get("client") != "unsupported" }
        // Keys are normalized paths, so the old and new manifests compare on the same form. When
        // two entries have the same path, the last one wins.
        val newPaths = newFiles.associateBy { MrpackInstaller.normalizePath(it.path) }
        // Remove files that the previously installed version had but the new one no longer lists
        previous?.let {
            val oldPaths = it.files
                .filter { file -> file.env?.get("client") != "unsupported" }
                .associateBy { file -> MrpackInstaller.normalizePath(file.path) }
            // Example: old {mods/a.jar, mods/b.jar} and new {mods/b.jar} give {mods/a.jar}, and
            // only that file is deleted.
            for (path in (oldPaths.keys - newPaths.keys)) {
                val file = gameDir.resolve(path)
                if (Files.exists(file)) Files.deleteIfExists(file)
            }
        }

        val queue = newPaths.values.mapNotNull { entry ->
            val path = MrpackInstaller.normalizePath(entry.path)
            val dest = gameDir.resolve(path)
            // Only the first URL is used. An entry with no URL is skipped silently.
            val url = entry.downloads.firstOrNull() ?: return@mapNotNull null
            // Without a sha1 the check below cannot pass, so the file is always queued. If reading
            // the hash fails, the result is null, which does not match, so the file is also
            // re-downloaded.
            val sha1 = entry.hashes["sha1"]
            val sha512 = entry.hashes["sha512"]
            // Skip files that are already present with a matching SHA-1
            if (Files.exists(dest) && sha1 != null &&
                runCatching { Downloader.sha1Hex(dest) }.getOrNull().equals(sha1, ignoreCase = true)
            ) {
                return@mapNotNull null
            }
            DownloadTask(
                relativePath = path,
                url = url,
                destination = dest,
                expectedSha1 = sha1,
                expectedSha512 = sha512,
            )
        }

        if (queue.isNotEmpty()) {
            onStatus("Загрузка ${queue.size} файлов…")
            downloader.downloadAll(queue)
        } else {
            onStatus("Файлы актуальны")
        }

        // The match compares directory strings exactly. If no instance is found, this throws after
        // the downloads have already finished.
        instanceRegistry.instances.find { it.gameDir == gameDir.toString() }
            ?: error("Instance directory not registered")
    }

    companion object {
        private fun isOverrideEntry(entry: ZipEntry): Boolean =
            !entry.isDirectory && entry.name.startsWith("overrides/")

        fun extractOverrides(zipPath: Path, targetDir: Path) {
            ZipFile(zipPath.toFile()).use { zip ->
                zip.entries().asSequence()
                    .filter(::isOverrideEntry)
                    .forEach { entry ->
                        val root = targetDir.toAbsolutePath().normalize()
                        val target = root.resolve(entry.name.removePrefix("overrides/")).normalize()
                        // Normalizing before startsWith drops entries like "overrides/../x" that
                        // would land outside root. A bare "overrides/" resolves to root itself and
                        // is skipped.
                        if (!target.startsWith(root) || target == root) return@forEach
                        target.parent?.let(Files::createDirectories)
                        // The output stream replaces any existing file at target.
                        zip.getInputStream(entry).use { input ->
                            target.toFile().outputStream().use { input.copyTo(it) }
                        }
                    }
            }
        }
    }
}
