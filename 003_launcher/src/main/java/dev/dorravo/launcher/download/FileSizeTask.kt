/*
 * Downloads one item under a shared concurrency limit and keeps a shared progress view current.
 * While the file streams, its bytes are recorded under fileIndex and the aggregate snapshot is
 * reported. On success the shared completed counter advances and the file's disk size is recorded.
 * Any other failure goes to the shared error queue, and invoke returns normally.
 */
package dev.dorravo.launcher.download

import java.nio.file.Files
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Downloads a single file while holding a permit of [semaphore], tallying bytes into [progress]
 * as the stream progresses. Failures other than cancellation are collected into [errors].
 */
internal class FileSizeTask(
    private val semaphore: Semaphore,
    private val downloader: FileDownloader,
    private val item: DownloadTask,
    private val counter: AtomicInteger,
    private val progress: FileDownloader.ProgressTracker,
    private val fileIndex: Int,
    private val totalFiles: Int,
    private val errors: ConcurrentLinkedQueue<Exception>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        semaphore.withPermit {
            try {
                // The counter is only read here, so reports during streaming exclude this file
                // from the completed count; a null totalBytes is reported as 0.
                downloader.downloadFile(item) { downloadedBytes, totalBytes ->
                    progress.recordPartial(fileIndex, downloadedBytes)
                    downloader.reportProgress(
                        counter.get(), totalFiles,
                        item.id.ifBlank { FileDownloader.fileNameOf(item.destination) },
                        downloadedBytes, totalBytes ?: 0L, progress.snapshot()
                    )
                }
                val completed = counter.incrementAndGet()
                // Record the file's actual size on disk; 0 if it cannot be read.
                val actualSize = runCatching { Files.size(item.destination) }.getOrDefault(0L)
                // Replaces the streamed figures for this index with the measured disk size.
                progress.recordPartial(fileIndex, actualSize)
                downloader.reportProgress(
                    completed, totalFiles, "",
                    0L, 0L, progress.snapshot()
                )
            } catch (e: Exception) {
                // Cancellation is rethrown so it stops the coroutine instead of being recorded as
                // an error.
                if (e is CancellationException) throw e
                errors.add(e)
                // The counter is not incremented, so a failed file never counts as completed.
                downloader.reportProgress(
                    counter.get(), totalFiles, "",
                    0L, 0L, progress.snapshot()
                )
            }
        }
    }
}
