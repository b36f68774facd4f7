/*
 * Drops requests that are already current, then downloads the rest in coroutines gated by a
 * semaphore. Each coroutine records its byte count in a shared DownloadTotals, keyed by the
 * request's index in the run list. An AtomicInteger counts finished files across coroutines, and
 * each progress report pairs that count with a fresh totals snapshot. Failures are queued instead
 * of thrown, so the other downloads keep going.
 */
package dev.dorravo.launcher.download

import java.nio.file.Files
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Downloads assets concurrently.
 */
class AssetDownloader {
    /**
     * Downloads every request that is not already up to date, at most [maxConcurrentDownloads] at a time,
     * and rethrows the first collected failure once all downloads have finished.
     */
    suspend fun downloadAll(requests: List<DownloadTask>) {
        if (requests.isEmpty()) return
        val limit = maxConcurrentDownloads()
        val semaphore = Semaphore(limit)
        val total = requests.size
        // If isUpToDate throws, the request counts as stale and is downloaded again.
        val requestsToRun = requests.filter { request ->
            !runCatching { isUpToDate(request.destination, request) }.getOrDefault(false)
        }
        val runDestinations = requestsToRun.mapTo(HashSet()) { it.destination }
        // Skipped requests start out as completed: with 10 requests and 7 to run, the count begins
        // at 3.
        val completed = AtomicInteger(total - requestsToRun.size)
        // Bytes already present in partial ".part" files, keyed by index in requestsToRun
        val partSizes = requestsToRun.mapIndexedNotNull { index, request ->
            val part = request.destination.resolveSibling("${request.destination.fileName}.part")
            val size = runCatching { Files.size(part) }.getOrDefault(0L)
            // A part file of 5000 bytes with an expected size of 4000 is recorded as 4000; with no
            // expected size, the cap is Long.MAX_VALUE, so the size is kept as is.
            if (size > 0L) index to size.coerceAtMost(request.expectedTotalBytes ?: Long.MAX_VALUE) else null
        }.toMap()
        // totalBytes stays 0 unless every request has a positive expected size (sizes 100 and 200
        // give 300; one null gives 0), while totalBytesKnown sums only the skipped requests.
        val totals = DownloadTotals(
            totalBytes = if (requests.all { (it.expectedTotalBytes ?: 0L) > 0L }) requests.sumOf { it.expectedTotalBytes ?: 0L } else 0L,
            totalBytesKnown = requests.filter { it.destination !in runDestinations }.sumOf { it.expectedTotalBytes ?: 0L },
            partSizes = partSizes,
        )
        val errors = ConcurrentLinkedQueue<Exception>()
        progressTracker().setTotal(requestsToRun.sumOf { it.expectedTotalBytes ?: 0L }.coerceAtLeast(0L))
        val snapshot = totals.snapshot()
        reportProgress(completed.get(), total, "", 0L, 0L, snapshot)
        // The initial report is still sent when nothing needs downloading.
        if (requestsToRun.isEmpty()) return
        coroutineScope {
            requestsToRun.mapIndexed { index, request ->
                async {
                    semaphore.acquire()
                    try {
                        downloadFile(request) { downloaded: Long, fileTotal: Long? ->
                            totals.update(index, downloaded)
                            val done = completed.get()
                            val active = if (request.id.isBlank()) nameOf(request.destination) else request.id
                            val current = totals.snapshot()
                            reportProgress(done, total, active, downloaded, fileTotal ?: 0L, current)
                        }
                        val done = completed.incrementAndGet()
                        // On success, this slot is set to the file's real size on disk, or 0 if
                        // the size can't be read.
                        totals.update(index, runCatching { Files.size(request.destination) }.getOrDefault(0L))
                        val current = totals.snapshot()
                        reportProgress(done, total, "", 0L, 0L, current)
                    } catch (error: Exception) {
                        // Cancellation is rethrown so that the scope can cancel, instead of being
                        // recorded as a download failure.
                        if (error is CancellationException) throw error
                        errors.add(error)
                        val current = totals.snapshot()
                        reportProgress(completed.get(), total, "", 0L, 0L, current)
                    } finally {
                        semaphore.release()
                    }
                }
            }.awaitAll()
        }
        // Errors after the first are discarded.
        errors.poll()?.let { throw it }
    }
}
