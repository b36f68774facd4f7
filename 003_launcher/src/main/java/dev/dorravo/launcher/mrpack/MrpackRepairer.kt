/*
 * Reads the instance's pack manifest, hashes each client-side file concurrently on the IO
 * dispatcher under a semaphore, and turns each failed check into a download task. All tasks then
 * go to the FileDownloader in one batch. inspectFile checks a single file and returns an Inspected
 * pair, and repair folds these pairs into the PackRepairResult. The HashCache is invalidated for
 * the game directory and saved before any file is hashed, then saved again once all checks finish.
 */
package dev.dorravo.launcher.mrpack

import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.download.HashCache
import dev.dorravo.launcher.files.SafePaths
import dev.dorravo.launcher.instance.LauncherInstance
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Verifies every client file declared in the pack's manifest against its SHA-1 / SHA-512 hash and
 * re-downloads anything missing or corrupt. A file that exists only as a sibling "<name>.disabled"
 * is verified and restored under that name. Reports progress through the given callback.
 */
class MrpackRepairer(private val downloader: FileDownloader) {

    suspend fun repair(
        instance: LauncherInstance,
        onProgress: (String) -> Unit,
    ): PackRepairResult = withContext(Dispatchers.IO) {
        val root = Path.of(instance.gameDir)
        val manifest = MrpackManager.readManifest(root)
            ?: error("Индекс сборки не найден. Переустановите сборку из каталога.")

        // Files whose env map marks the client as "unsupported" are skipped, while a file with no
        // env map or no "client" key is kept.
        val files = manifest.files.filter { it.env?.get("client") != "unsupported" }
        val tasks = mutableListOf<DownloadTask>()
        val missing = mutableListOf<String>()

        // Drop cached hashes for this instance before verifying.
        HashCache.invalidate(root)
        HashCache.save()

        onProgress("Проверка ${files.size} файлов…")
        val parallelism = FileDownloader.DEFAULT_PARALLELISM
        val semaphore = Semaphore(parallelism)

        // Each file gets its own async job, but the semaphore lets at most DEFAULT_PARALLELISM of
        // them inspect at once. awaitAll keeps results in manifest order, and coroutineScope
        // cancels the remaining jobs if any inspection throws.
        val results = coroutineScope {
            files.map { mf ->
                async(Dispatchers.IO) {
                    semaphore.withPermit {
                        inspectFile(root, mf)
                    }
                }
            }.awaitAll()
        }

        for (result in results) {
            result.missingPath?.let { missing += it }
            result.task?.let { tasks += it }
        }

        HashCache.save()

        // This path reports zero repaired and an empty missing list even when some files failed
        // their check but had no download URL.
        if (tasks.isEmpty()) {
            onProgress("Все файлы в порядке")
            return@withContext PackRepairResult(files.size, 0, emptyList())
        }

        onProgress("Восстановление ${tasks.size} файлов…")
        downloader.downloadAll(tasks)

        // missing can hold more paths than tasks.size, because a failed file with no URL is listed
        // but gets no task.
        PackRepairResult(files.size, tasks.size, missing)
    }

    private data class Inspected(
        val missingPath: String?,
        val task: DownloadTask?
    )

    private fun inspectFile(root: Path, mf: MrpackFile): Inspected {
        val dest = SafePaths.resolveWithinOrThrow(root, mf.path, "Modpack file")
        val disabled = dest.resolveSibling(dest.fileName.toString() + ".disabled")
        // A file present only as "<name>.disabled" is checked, and restored if needed, under that name.
        val target = if (!Files.exists(dest) && Files.exists(disabled)) disabled else dest

        val expectedSha1 = mf.hashes["sha1"]
        val expectedSha512 = mf.hashes["sha512"]
        /**
         * SHA-1 is used when both hashes are given, and a file that declares neither hash counts
         * as valid whenever it exists.
         */
        val upToDate = when {
            !Files.exists(target) -> false
            expectedSha1 != null -> FileDownloader.sha1Hex(target).equals(expectedSha1, ignoreCase = true)
            expectedSha512 != null -> FileDownloader.sha512Hex(target).equals(
                expectedSha512,
                ignoreCase = true
            )

            else -> true
        }

        if (upToDate) {
            return Inspected(null, null)
        }

        /**
         * Only the first listed URL is used. With no URL, the path is still reported but nothing
         * is downloaded.
         */
        val url = mf.downloads.firstOrNull()
        return Inspected(
            missingPath = mf.path,
            task = if (url != null) DownloadTask(
                id = mf.path,
                url = url,
                destination = target,
                expectedSha1 = expectedSha1,
                expectedSha512 = expectedSha512
            ) else null
        )
    }
}
