/*
 * Finishes operations that a previous run left half-done, using entries from JournalStore, and
 * then deletes old leftover temporary files. runRecovery handles each journal entry inside its own
 * runCatching, so one failing entry does not stop the others. Each failure is logged and becomes a
 * message for the user. Stale-file cleanup runs only after every entry has been tried. It walks
 * three roots and checks each file's age against a cutoff chosen by its name suffix.
 */
package dev.dorravo.launcher.recovery

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.instance.InstanceRegistry
import dev.dorravo.launcher.java.JavaDownloader
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.mrpack.MrpackInstaller
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.TimeUnit

class InterruptedOperationRecovery(
    private val configProvider: () -> FileDownloader,
    private val instanceStore: InstanceRegistry,
) {

    /**
     * Returns user-facing messages in Russian, one for each completed pack update and one for each
     * failed entry.
     */
    suspend fun runRecovery(): List<String> {
        val messages = mutableListOf<String>()

        for (entry in JournalStore.loadAll()) {
            runCatching {
                when (entry.type) {
                    "JAVA_INSTALL" -> JavaDownloader.recoverInterrupted(entry)
                    "LAUNCHER_OTA" -> return@runCatching
                    "PACK_UPDATE" -> {
                        val recovered = MrpackInstaller(configProvider(), instanceStore)
                            .applyJournalAsync(entry)
                        // A message is added only when applyJournalAsync returns a non-null
                        // result; either way, the return below skips JournalStore.clear in this
                        // loop.
                        recovered?.let { messages += "Прерванное обновление «${it.name}» завершено" }
                        return@runCatching
                    }
                }
                // Reached for JAVA_INSTALL and for any unlisted type, but not for LAUNCHER_OTA or
                // PACK_UPDATE. If recoverInterrupted throws, this is skipped, so the entry is kept
                // for the next start.
                JournalStore.clear(entry.key)
            }.onFailure { error ->
                FileLogger.error("Recovery of ${entry.key} failed", error)
                messages += "Не удалось завершить прерванную операцию — сборку можно восстановить кнопкой «Проверить файлы»"
            }
        }

        cleanStaleFiles()
        return messages
    }

    /** Удаляет устаревшие `.part`/`.tmp` и старые `.corrupt-*`. */
    private fun cleanStaleFiles() {
        val now = System.currentTimeMillis()
        // Worked example: a .tmp file last modified two days ago is older than the one-day cutoff
        // and is deleted. A .part file of the same age stays until seven days have passed.
        val partCutoff = now - TimeUnit.DAYS.toMillis(7)
        val tmpCutoff = now - TimeUnit.DAYS.toMillis(1)
        val corruptCutoff = now - TimeUnit.DAYS.toMillis(30)

        listOf(
            LauncherPaths.downloadsDir to false,
            LauncherPaths.instancesDir to true,
            LauncherPaths.dataDir.resolve("journal") to false,
        )
            .filter { (root, _) -> Files.exists(root) }
            .forEach { (root, preserveSaves) ->
                runCatching {
                    // The empty option set means symbolic links are not followed, and the walk
                    // stops six levels below the root.
                    Files.walkFileTree(
                        root,
                        emptySet(),
                        6,
                        StaleFileVisitor(preserveSaves, root, partCutoff, tmpCutoff, corruptCutoff),
                    )
                }.onFailure { error -> FileLogger.warn("Cleanup of $root failed", error) }
            }
    }

    private class StaleFileVisitor(
        private val preserveSaves: Boolean,
        private val root: Path,
        private val partCutoff: Long,
        private val tmpCutoff: Long,
        private val corruptCutoff: Long,
    ) : SimpleFileVisitor<Path>() {

        override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
            if (preserveSaves && dir != root) {
                val relative = root.relativize(dir)
                // Under instancesDir, a path such as <instance>/saves has nameCount 2, so each
                // instance's saves, logs, crash-reports and screenshots folders are skipped whole.
                if (relative.nameCount == 2 && relative.getName(1).toString() in PRESERVED_DIRS) {
                    return FileVisitResult.SKIP_SUBTREE
                }
            }
            return FileVisitResult.CONTINUE
        }

        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            val name = file.fileName.toString()
            val modified = attrs.lastModifiedTime().toMillis()
            val stale = (name.endsWith(".part") && modified < partCutoff) ||
                (name.endsWith(".tmp") && modified < tmpCutoff) ||
                (name.contains(".corrupt-") && modified < corruptCutoff)
            // A failed delete is ignored, and the file is tried again on the next cleanup.
            if (stale) runCatching { Files.deleteIfExists(file) }
            return FileVisitResult.CONTINUE
        }

        /**
         * An unreadable entry is skipped, so the walk goes on instead of ending with an exception.
         */
        override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
    }

    companion object {
        private val PRESERVED_DIRS = setOf("saves", "logs", "crash-reports", "screenshots")
    }
}
