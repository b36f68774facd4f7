package dev.dorravo.launcher.download

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Checks, while holding a permit of [semaphore], whether a single file is up to date.
 * Any failure during the check counts as not up to date.
 */
internal class FileCheckTask(
    private val semaphore: Semaphore,
    private val downloader: FileDownloader,
    private val item: DownloadTask
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // The permit caps how many checks run at once.
        return semaphore.withPermit {
            // Any throw from the check yields false, so the file is treated as not up to date.
            runCatching { FileDownloader.isUpToDate(item.destination, item) }.getOrDefault(false)
        }
    }
}
