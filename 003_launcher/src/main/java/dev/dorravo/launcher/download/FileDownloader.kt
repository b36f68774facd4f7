/*
 * Downloads files over HTTP into a ".part" sibling and checks the result's size and any given
 * SHA-1, SHA-256 or SHA-512 hashes before moving it atomically onto the destination. downloadFile
 * drives each transfer: it first skips files whose hashes already match, then calls streamToFile
 * inside a retry loop with backoff. streamToFile sends a Range request to resume a partial file,
 * feeds every byte to the digests and to throttle, and syncs the file to disk. All downloads on
 * one instance share the throttle window counters and speedTracker. Progress goes either to a
 * per-call callback or, through reportProgress, to the constructor's onProgress.
 */
package dev.dorravo.launcher.download

import dev.dorravo.launcher.http.ApiClient
import dev.dorravo.launcher.storage.SafeFileStore
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.path.inputStream
import kotlin.io.path.name
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * Parallel downloader with hash verification, resumable transfers and optional
 * bandwidth limiting. It also tracks aggregate speed, ETA and session bytes.
 */
class FileDownloader(
    internal val parallelism: Int = 8,
    /** Bandwidth limit in Mbps. 0 = unlimited. */
    private val bandwidthLimitMbps: Int = 0,
    private val client: HttpClient = ApiClient.getClient(),
    private val onProgress: (DownloadProgress) -> Unit = {},
) {
    // Converts megabits per second to bytes per second, using 1024-based units; for example, 8
    // Mbps gives 8 * 1048576 / 8 = 1,048,576 bytes per second.
    private val bandwidthLimitBytes = if (bandwidthLimitMbps > 0) (bandwidthLimitMbps * 1024L * 1024L / 8L) else 0L
    // Start of the current one-second throttle window, shared by every stream this instance runs.
    private val lastRefillNs = AtomicLong(System.nanoTime())
    // Bytes counted against the throttle in the current window; throttle resets it when a window
    // ends or after a sleep.
    private val bytesThisWindow = AtomicLong(0)
    // Every downloadFile call resets this tracker, so its session figures describe the most
    // recently started file.
    internal val speedTracker = SpeedTracker()

    // Runs the batch inside coroutineScope, so the call returns only after every child coroutine
    // it starts has finished, and a failure cancels the other children.
    suspend fun downloadAll(tasks: List<DownloadTask>) {
        coroutineScope(BatchDownloadTask(tasks, this))
    }

    // Attempts the download up to retries times, verifying each attempt before the atomic move; a
    // run that passes returns normally, and otherwise the last error is thrown.
    suspend fun downloadFile(task: DownloadTask, retries: Int = 5, onProgress: ((Long, Long?) -> Unit)? = null) {
        // Refuse to download when a hash is required but none is given
        require(!task.requireHash || task.hasExpectedHash) {
            "Отказ от загрузки ${task.id}: не указана контрольная сумма (${task.url})"
        }

        // The parent must exist before the part file is written and before the final move.
        task.destination.parent?.let { Files.createDirectories(it) }
        // isUpToDate returns false when the task has no hash, so unhashed files are downloaded
        // again on every call.
        if (isUpToDate(task.destination, task)) return

        // The partial file sits beside the destination, so the final move stays within one
        // directory.
        val partFile = task.destination.resolveSibling("${task.destination.fileName}.part")
        // A part file that already matches every expected hash is a finished download from an
        // earlier run and is promoted without any network request.
        if (Files.exists(partFile) && isUpToDate(partFile, task)) {
            SafeFileStore.moveAtomically(partFile, task.destination)
            return
        }

        // A leftover partial size seeds the tracker, so a resumed download starts its progress at
        // the bytes already on disk rather than at zero.
        val existingBytes = if (Files.exists(partFile)) Files.size(partFile).coerceAtLeast(0L) else 0L
        // An exact expected size takes precedence over an approximate one; zero or negative values
        // count as unknown.
        val expectedTotalForProgress = task.expectedTotalBytes?.takeIf { it > 0L }
            ?: task.approxTotalBytes?.takeIf { it > 0L }
        speedTracker.reset(expectedTotalForProgress ?: 0L)
        if (existingBytes > 0L) speedTracker.setDownloaded(existingBytes)
        // Prefers the total reported by the response and falls back to the task's estimate; a
        // result of zero is passed to a caller's callback as null.
        val observer: (Long, Long?) -> Unit = { downloadedBytes, responseTotalBytes ->
            val totalBytes = responseTotalBytes?.takeIf { it > 0L } ?: expectedTotalForProgress ?: 0L
            speedTracker.setDownloaded(downloadedBytes)
            if (onProgress != null) {
                onProgress(downloadedBytes, totalBytes.takeIf { it > 0L })
            } else {
                // A single-file download reports 0 of 1 completed and passes no snapshot, so
                // reportProgress computes speed and ETA from speedTracker.
                reportProgress(
                    completed = 0,
                    total = 1,
                    currentFile = task.id.ifBlank { fileNameOf(task.destination) },
                    currentFileBytes = downloadedBytes,
                    currentFileTotalBytes = totalBytes,
                    speed = null,
                )
            }
        }

        var lastError: Exception? = null
        var attempt = 0
        var downloadErrorCount = 0
        while (attempt < retries) {
            try {
                // New digests are created on each attempt because a failed attempt leaves
                // partially updated state; an algorithm gets a digest only when the task supplies
                // its hash.
                val digests = if (task.expectedSha1 != null || task.expectedSha256 != null || task.expectedSha512 != null) DigestSet(
                    sha1 = task.expectedSha1?.let { MessageDigest.getInstance("SHA-1") },
                    sha256 = task.expectedSha256?.let { MessageDigest.getInstance("SHA-256") },
                    sha512 = task.expectedSha512?.let { MessageDigest.getInstance("SHA-512") },
                ) else null
                // The transfer resumes only when the task allows it and a part file exists;
                // otherwise streamToFile overwrites from byte zero.
                streamToFile(task.url, partFile, task.resume && Files.exists(partFile), observer, digests)
                val fileName = task.destination.name
                // Checks run in order: an empty file first, then the exact size when it is known,
                // then the hashes. Any failure produces a message, and success gives null.
                val error = when {
                    !Files.exists(partFile) || Files.size(partFile) <= 0L -> "Empty download for $fileName"
                    else -> {
                        val actualSize = Files.size(partFile)
                        val expectedSize = task.expectedTotalBytes?.takeIf { it > 0L }
                        when {
                            expectedSize != null && actualSize != expectedSize -> "Size mismatch for $fileName: got $actualSize, expected $expectedSize bytes"
                            digests == null -> null
                            else -> {
                                val actualSha1 = digests.sha1?.digest()?.let(::toHex)
                                val actualSha256 = digests.sha256?.digest()?.let(::toHex)
                                val actualSha512 = digests.sha512?.digest()?.let(::toHex)
                                // Each let returns null when its hash matches, so the elvis
                                // operator moves on to the next algorithm; the first mismatch
                                // stops the chain with its message.
                                task.expectedSha1?.let { expected ->
                                    if (!expected.equals(actualSha1, ignoreCase = true)) return@let "Hash mismatch for $fileName (sha1)"
                                    null
                                } ?: task.expectedSha256?.let { expected ->
                                    if (!expected.equals(actualSha256, ignoreCase = true)) return@let "Hash mismatch for $fileName (sha256)"
                                    null
                                } ?: task.expectedSha512?.let { expected ->
                                    if (!expected.equals(actualSha512, ignoreCase = true)) return@let "Hash mismatch for $fileName (sha512)"
                                    null
                                }
                            }
                        }
                    }
                }
                // The bad part file is deleted so the next attempt cannot resume from corrupted
                // bytes and starts again from zero.
                if (error != null) {
                    Files.deleteIfExists(partFile)
                    throw DownloadException(error)
                }
                SafeFileStore.moveAtomically(partFile, task.destination)
                return
            } catch (e: Exception) {
                // Cancellation is rethrown rather than retried, so cancelling the coroutine stops
                // the loop at once.
                if (e is CancellationException) throw e
                // After a rejected range the part file is removed, and the next attempt finds no
                // file, so it requests the whole body.
                if (e is InvalidRangeException) Files.deleteIfExists(partFile)
                lastError = e
                attempt += 1
                if (e is DownloadException) downloadErrorCount += 1
                // Two verification failures end the loop early, since another download of the same
                // content is likely to fail the same way.
                if (e is DownloadException && downloadErrorCount >= 2) break
                if (attempt >= retries) break
                // Timeouts back off exponentially, with the shift capped at 4: attempts 1 to 5
                // wait 1, 2, 4, 8 and 16 seconds. Other errors wait linearly: 500 ms, 1000 ms,
                // 1500 ms and so on.
                val backoffMs = if (isTimeoutError(e)) {
                    1000L * (1 shl (attempt - 1).coerceAtMost(4))
                } else {
                    500L * attempt
                }
                kotlinx.coroutines.delay(backoffMs)
            }
        }
        // The fallback exception is reached only when retries is zero or less, so the loop body
        // never runs.
        throw lastError ?: IllegalStateException("Download failed: ${task.url}")
    }

    data class SpeedSnapshot(
        val bytesPerSecond: Long,
        val estimatedSecondsRemaining: Long?,
        val sessionDownloadedBytes: Long,
        val sessionTotalBytes: Long,
    )

    // Totals bytes across several concurrent files: partialBytes holds the latest byte count for
    // each file index, and downloadedBytes holds their sum plus initialBytes.
    internal class ProgressTracker(
        private val totalBytes: Long,
        initialBytes: Long,
        partialBytes: Map<Int, Long>,
    ) {
        private val partialBytes = ConcurrentHashMap(partialBytes)
        private val downloadedBytes = AtomicLong(initialBytes + partialBytes.values.sum())
        private var windowStartBytes = downloadedBytes.get()
        private var windowStartNs = System.nanoTime()
        private var smoothedBytesPerSecond = 0L

        fun recordPartial(index: Int, currentFileBytes: Long) {
            // compute runs atomically for each key, so the delta added is exactly the change since
            // that index's previous report; a report of 500 after 300 adds 200.
            partialBytes.compute(index) { _, old ->
                val previous = old ?: 0L
                downloadedBytes.addAndGet(currentFileBytes - previous)
                currentFileBytes
            }
        }

        /**
         * Synchronized because the window and smoothing fields are plain vars that several threads
         * may update together.
         */
        @Synchronized
        fun snapshot(): SpeedSnapshot {
            val now = System.nanoTime()
            val downloaded = downloadedBytes.get()
            val elapsedNs = now - windowStartNs
            // The rate is recalculated at most every half second. It blends three parts of the old
            // rate with one part of the new one: an old rate of 1000 and an instant rate of 2000
            // give 1250 bytes per second.
            if (elapsedNs >= 500_000_000L) {
                val delta = (downloaded - windowStartBytes).coerceAtLeast(0L)
                val instant = delta * 1_000_000_000L / elapsedNs
                smoothedBytesPerSecond = if (smoothedBytesPerSecond == 0L) {
                    instant
                } else {
                    (smoothedBytesPerSecond * 3 + instant) / 4
                }
                windowStartBytes = downloaded
                windowStartNs = now
            }
            val remaining = (totalBytes - downloaded).coerceAtLeast(0L)
            // With no speed yet or an unknown total, the ETA is null. Otherwise, 10,000,000 bytes
            // left at 1,000,000 bytes per second gives 10 seconds.
            val eta = if (smoothedBytesPerSecond > 0L && totalBytes > 0L) remaining / smoothedBytesPerSecond else null
            return SpeedSnapshot(
                bytesPerSecond = smoothedBytesPerSecond,
                estimatedSecondsRemaining = eta,
                sessionDownloadedBytes = downloaded,
                sessionTotalBytes = totalBytes,
            )
        }
    }

    // A lock-free tracker for a single file. Its window and smoothing work like ProgressTracker's,
    // but it keeps its state in atomics.
    internal class SpeedTracker {
        private val downloadedBytes = AtomicLong(0)
        private val totalBytes = AtomicLong(0)
        private val windowStartNs = AtomicLong(System.nanoTime())
        private val windowStartBytes = AtomicLong(0)
        private val smoothedBytesPerSecond = AtomicLong(0)

        /**
         * Clears the rate history so that the previous file's speed does not carry over into the
         * next file's ETA.
         */
        fun reset(totalBytes: Long) {
            downloadedBytes.set(0)
            this.totalBytes.set(totalBytes)
            windowStartNs.set(System.nanoTime())
            windowStartBytes.set(0)
            smoothedBytesPerSecond.set(0)
        }

        fun setDownloaded(bytes: Long) {
            downloadedBytes.set(bytes)
        }

        fun snapshot(downloaded: Long, total: Long): SpeedSnapshot {
            val now = System.nanoTime()
            val elapsed = now - windowStartNs.get()
            if (elapsed >= 500_000_000L) {
                val delta = (downloaded - windowStartBytes.get()).coerceAtLeast(0L)
                // The elapsed time is clamped to at least one nanosecond to avoid dividing by
                // zero; the 0.5 s guard above already makes it larger than that.
                val instant = delta * 1_000_000_000L / elapsed.coerceAtLeast(1L)
                val prev = smoothedBytesPerSecond.get()
                val smoothed = if (prev <= 0L) instant else (prev * 3 + instant) / 4
                smoothedBytesPerSecond.set(smoothed)
                windowStartNs.set(now)
                windowStartBytes.set(downloaded)
            }
            val speed = smoothedBytesPerSecond.get()
            // The passed total and byte count are used while the total is larger; otherwise the
            // stored totals from reset and setDownloaded are used.
            val remaining = if (total > downloaded) total - downloaded else (totalBytes.get() - downloadedBytes.get()).coerceAtLeast(0L)
            val eta = if (speed > 0L && remaining > 0L) remaining / speed else null
            return SpeedSnapshot(speed, eta, downloadedBytes.get(), totalBytes.get())
        }
    }

    // Builds a DownloadProgress for the constructor callback. A caller-supplied snapshot, such as
    // a batch-wide one, replaces the single-file tracker.
    internal fun reportProgress(
        completed: Int,
        total: Int,
        currentFile: String,
        currentFileBytes: Long,
        currentFileTotalBytes: Long,
        speed: SpeedSnapshot?,
    ) {
        val snap = speed ?: speedTracker.snapshot(currentFileBytes, currentFileTotalBytes)
        onProgress(
            DownloadProgress(
                completed = completed,
                total = total,
                currentFile = currentFile,
                currentFileBytes = currentFileBytes,
                currentFileTotalBytes = currentFileTotalBytes,
                bytesPerSecond = snap.bytesPerSecond,
                estimatedSecondsRemaining = snap.estimatedSecondsRemaining,
                sessionDownloadedBytes = snap.sessionDownloadedBytes,
                sessionTotalBytes = snap.sessionTotalBytes,
            )
        )
    }

    // Holds one digest per algorithm the task has a hash for, so each buffer is hashed by all of
    // them in a single pass.
    private class DigestSet(
        val sha1: MessageDigest?,
        val sha256: MessageDigest?,
        val sha512: MessageDigest?,
    ) {
        fun update(buffer: ByteArray, length: Int) {
            sha1?.update(buffer, 0, length)
            sha256?.update(buffer, 0, length)
            sha512?.update(buffer, 0, length)
        }
    }

    // Marks a verification failure: the retry loop counts these separately and gives up after the
    // second one.
    private class DownloadException(message: String) : IllegalStateException(message)

    // Makes the retry loop delete the part file, so the next attempt downloads from the beginning.
    private class InvalidRangeException : IllegalStateException("Server returned an invalid resume range")

    private suspend fun streamToFile(
        url: String,
        destination: Path,
        resume: Boolean,
        onProgress: ((Long, Long?) -> Unit)?,
        digests: DigestSet?,
    ) {
        /**
         * The resume offset is the current size of the part file; a non-empty file of 1000 bytes
         * requests "bytes=1000-".
         */
        val resumeAt = if (resume && Files.exists(destination)) Files.size(destination) else 0L
        client.prepareGet(url) {
            if (resumeAt > 0L) {
                header(HttpHeaders.Range, "bytes=$resumeAt-")
            }
        }.execute { response ->
        val status = response.status.value
        // A 416 status means the server cannot serve the requested range, for example when the
        // part file is already as long as the resource.
        if (resumeAt > 0L && status == 416) throw InvalidRangeException()
        if (!response.status.isSuccess() && status != 206) {
            throw IllegalStateException("HTTP $status for $url")
        }
        val contentRange = response.headers[HttpHeaders.ContentRange]
        // A 206 reply must start exactly at the requested offset. Any other range would make
        // appended bytes land in the wrong place.
        if (resumeAt > 0L && status == 206 && (contentRange == null || !contentRange.startsWith("bytes $resumeAt-"))) {
            throw InvalidRangeException()
        }
        // Bytes are appended only for a 206 reply. A plain 200 reply to a range request carries
        // the whole body, so the file is rewritten from the start.
        val append = resumeAt > 0L && status == 206
        val seedBytes = if (append) resumeAt else 0L
        val contentLength = response.contentLength()
        // The size after the slash in Content-Range wins: "bytes 100-999/1000" gives 1000.
        // Otherwise, a resumed length of 900 after 100 seeded bytes also gives 1000.
        val total = contentRange?.substringAfter('/')?.toLongOrNull()
            ?: contentLength?.takeIf { it > 0L }?.let { if (seedBytes > 0L) seedBytes + it else it }
        // Hashes must cover the whole file, so the bytes already on disk are read into the digests
        // before the new ones are added.
        if (append) {
            // Feed the already downloaded part into the digests before appending
            digests?.let { digestState ->
                destination.inputStream().use { input ->
                    val buffer = ByteArray(65_536)
                    var read = input.read(buffer)
                    while (read > 0) {
                        digestState.update(buffer, read)
                        read = input.read(buffer)
                    }
                }
            }
        }
        FileOutputStream(destination.toFile(), append).use { out ->
            val channel = response.bodyAsChannel()
            var downloaded = seedBytes
            onProgress?.invoke(downloaded, total)
            val buffer = ByteArray(65_536)
            // A read of zero loops again, and a negative read means the body has ended.
            while (!channel.isClosedForRead) {
                val read = channel.readAvailable(buffer, 0, buffer.size)
                if (read < 0) break
                if (read == 0) continue
                // Throttling happens before the write, so a sleep delays the next read and holds
                // the average below the limit.
                throttle(read)
                out.write(buffer, 0, read)
                digests?.update(buffer, read)
                downloaded += read
                onProgress?.invoke(downloaded, total)
            }
            // When the total is known, a short body fails this attempt instead of leaving a
            // truncated file for verification to reject.
            if (total != null && downloaded != total) {
                throw IllegalStateException("Incomplete download: $downloaded of $total bytes")
            }
            // The data is flushed and synced to disk before downloadFile moves the part file, so
            // the destination cannot be renamed into place while its bytes are still unwritten.
            out.flush()
            out.fd.sync()
        }
        }
    }

    // Enforces a one-second budget: once a window's bytes exceed the limit, the coroutine sleeps
    // for the rest of that window.
    private suspend fun throttle(read: Int) {
        if (bandwidthLimitBytes <= 0 || read <= 0) return
        val now = System.nanoTime()
        var last = lastRefillNs.get()
        var delta = bytesThisWindow.addAndGet(read.toLong())
        // When a full second has passed, a new window starts, and it holds only the current read.
        if (now - last >= 1_000_000_000L) {
            lastRefillNs.set(now)
            bytesThisWindow.set(read.toLong())
            delta = read.toLong()
            last = now
        }
        if (delta > bandwidthLimitBytes) {
            // With 300 ms already gone in the window, the sleep lasts 700 ms; then the count
            // restarts from a fresh window.
            val sleepNs = 1_000_000_000L - (now - last)
            if (sleepNs > 0) kotlinx.coroutines.delay(sleepNs / 1_000_000)
            lastRefillNs.set(System.nanoTime())
            bytesThisWindow.set(0)
        }
    }

    companion object {
        /**
         * The processor count clamped to between 4 and 16: 2 cores give 4, and 32 give 16.
         */
        val DEFAULT_PARALLELISM =
            Runtime.getRuntime().availableProcessors().coerceIn(4, 16)

        /**
         * Each one passes HashCache the file, its algorithm name and a function that hashes the
         * whole file with digestFile.
         */
        fun sha1Hex(file: Path): String = HashCache.getOrCompute(file, "SHA-1") { sha1Of(it) }
        fun sha512Hex(file: Path): String = HashCache.getOrCompute(file, "SHA-512") { sha512Of(it) }
        fun sha256Hex(file: Path): String = HashCache.getOrCompute(file, "SHA-256") { sha256Of(it) }

        private fun digestFile(file: Path, algorithm: String): String {
            val digest = MessageDigest.getInstance(algorithm)
            file.inputStream().use { input ->
                val buffer = ByteArray(65_536)
                var read = input.read(buffer)
                while (read > 0) {
                    digest.update(buffer, 0, read)
                    read = input.read(buffer)
                }
            }
            return toHex(digest.digest())
        }

        private fun sha1Of(file: Path): String = digestFile(file, "SHA-1")
        private fun sha512Of(file: Path): String = digestFile(file, "SHA-512")
        private fun sha256Of(file: Path): String = digestFile(file, "SHA-256")

        /**
         * Every hash the task gives must match the file, compared without regard to case; a task
         * with no hash is never considered up to date.
         */
        internal fun isUpToDate(file: Path, task: DownloadTask): Boolean {
            if (!Files.exists(file)) return false
            if (!task.hasExpectedHash) return false
            if (task.expectedSha1 != null && !task.expectedSha1.equals(sha1Hex(file), ignoreCase = true)) return false
            if (task.expectedSha512 != null && !task.expectedSha512.equals(sha512Hex(file), ignoreCase = true)) return false
            if (task.expectedSha256 != null && !task.expectedSha256.equals(sha256Hex(file), ignoreCase = true)) return false
            return true
        }

        /**
         * Writes two lowercase hex digits per byte, high nibble first: the byte -1 becomes 0xFF
         * and then "ff".
         */
        fun toHex(bytes: ByteArray): String {
            val out = CharArray(bytes.size * 2)
            for (index in bytes.indices) {
                val value = bytes[index].toInt() and 0xFF
                out[index * 2] = "0123456789abcdef"[value ushr 4]
                out[index * 2 + 1] = "0123456789abcdef"[value and 0x0F]
            }
            return String(out)
        }

        fun fileNameOf(path: Path): String = path.fileName.toString()
    }
}
