/*
 * Runs a batch of downloads in two phases: every task is first checked concurrently on the IO
 * dispatcher, and then only the tasks whose check returned false are launched as downloads.
 * Between the phases it seeds a shared progress tracker and the downloader's speed tracker, and it
 * reports one initial snapshot. Download errors collect in a shared queue and are raised only
 * after all downloads have been awaited.
 */
package dev.dorravo.launcher.download

import java.nio.file.Files
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal class BatchDownloadTask(
    private val tasks: List<DownloadTask>,
    private val downloader: FileDownloader,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (tasks.isEmpty()) return

        // Caps concurrent downloads at the downloader's parallelism, while the check phase uses
        // its own fixed limit.
        val concurrencySemaphore = Semaphore(downloader.parallelism)
        val totalCount = tasks.size
        // One semaphore shared by all file checks
        val checkSemaphore = Semaphore(FileDownloader.DEFAULT_PARALLELISM)

        val checkTasks = tasks.map { task ->
            scope.async(Dispatchers.IO, block = FileCheckTask(checkSemaphore, downloader, task))
        }

        // Result i lines up with tasks[i], and true means that file needs no download.
        val checks = checkTasks.awaitAll()
        DownloadSession.onChecksDone()

        val pendingTasks = tasks.filterIndexed { i, _ -> !checks[i] }

        // Seed the tracker with the bytes of skipped files and of partial downloads.
        val pendingPaths = pendingTasks.map { it.destination }.toHashSet()
        val completedCount = AtomicInteger(totalCount - pendingTasks.size)

        val partSizes = pendingTasks.mapIndexedNotNull { i, task ->
            val partPath = task.destination.resolveSibling("${task.destination.fileName}.part")
            val partSize = runCatching { Files.size(partPath) }.getOrDefault(0L)
            // Only non-empty .part files count, and each is capped at the expected size; the keys
            // are indexes into pendingTasks, which match the index later passed to FileSizeTask.
            if (partSize > 0) i to partSize.coerceAtMost(task.expectedTotalBytes ?: Long.MAX_VALUE) else null
        }.toMap()

        val allHaveSizes = tasks.all { (it.expectedTotalBytes ?: 0L) > 0L }
        // The session total stays 0 unless every task has a positive size, so sizes 10 and null
        // give 0 rather than 10.
        val sessionTotalForDeck = if (allHaveSizes) tasks.sumOf { it.expectedTotalBytes ?: 0L } else 0L
        // Bytes of the files that need no download
        val skippedTotalBytes = tasks.filter { it.destination !in pendingPaths }
            .sumOf { it.expectedTotalBytes ?: 0L }

        val progressTracker = FileDownloader.ProgressTracker(sessionTotalForDeck, skippedTotalBytes, partSizes)

        val errors = ConcurrentLinkedQueue<Exception>()

        val speedTracker = downloader.speedTracker
        // The speed tracker is sized from pending bytes only, and tasks with unknown sizes add 0.
        speedTracker.reset(pendingTasks.sumOf { it.expectedTotalBytes ?: 0L }.coerceAtLeast(0L))

        // Initial progress report
        val initialSnapshot = progressTracker.snapshot()
        downloader.reportProgress(
            completedCount.get(),
            totalCount,
            "",
            0L,
            0L,
            initialSnapshot,
        )

        // This returns after the initial report, so a fully skipped batch still shows its
        // completed count.
        if (pendingTasks.isEmpty()) return

        val tasksToAwait = pendingTasks.mapIndexed { index, task ->
            scope.async(
                block = FileSizeTask(
                    concurrencySemaphore,
                    downloader,
                    task,
                    completedCount,
                    progressTracker,
                    index,
                    totalCount,
                    errors,
                )
            )
        }

        tasksToAwait.awaitAll()
        // Only the first queued error is thrown, and the rest are dropped.
        errors.poll()?.let { throw it }
    }
}
