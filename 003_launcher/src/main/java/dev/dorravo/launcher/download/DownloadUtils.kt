package dev.dorravo.launcher.download

import io.ktor.client.plugins.HttpRequestTimeoutException
import java.net.SocketTimeoutException

/**
 * Download utilities for progress calculation and display.
 */

/**
 * Calculates the progress fraction (0.0 to 1.0) from a [DownloadProgress] model.
 *
 * Tries, in order:
 * - File-level: completed / total (when there is more than one file)
 * - Per-file: currentFileBytes / currentFileTotalBytes
 * - Overall: sessionDownloadedBytes / sessionTotalBytes
 * - A single completed file counts as 1.0
 */
fun progressFraction(progress: DownloadProgress): Float? = when {
    // With more than one file, file counts take precedence over byte counts. For example, 3 of 4
    // files gives 0.75.
    progress.total > 1 -> (progress.completed.toFloat() / progress.total).coerceIn(0f, 1f)
    progress.currentFileTotalBytes > 0 -> (progress.currentFileBytes.toFloat() / progress.currentFileTotalBytes).coerceIn(0f, 1f)
    progress.sessionTotalBytes > 0 -> (progress.sessionDownloadedBytes.toFloat() / progress.sessionTotalBytes).coerceIn(0f, 1f)
    // A single file with no byte totals counts as fully done once it completes.
    progress.total == 1 && progress.completed > 0 -> 1f
    else -> null
}

/**
 * Calculates the progress percentage (0-100) from a [DownloadProgress] model.
 */
fun progressPercent(progress: DownloadProgress): Int? = progressFraction(progress)?.let { (it * 100).toInt().coerceIn(0, 100) }

/**
 * Formats a speed value in bytes per second to a human-readable string.
 * 
 * @param bytesPerSecond Speed in bytes per second
 * @return Formatted string like "2.4 MB/s", "512.0 KB/s", or null if speed is 0 or negative
 */
fun formatRate(bytesPerSecond: Long): String? {
    if (bytesPerSecond <= 0) return null
    return formatBytes(bytesPerSecond) + "/s"
}

/**
 * Formats a byte count as a human-readable string.
 */
fun formatBytes(bytes: Long): String = when {
    // Negative counts also show as 0 B.
    bytes <= 0 -> "0 B"
    bytes < 1024 -> "$bytes B"
    // For example, 1536 bytes gives 1.5 KB.
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    else -> "%.2f GB".format(bytes / (1024.0 * 1024 * 1024))
}

/**
 * Checks if an exception indicates a timeout error.
 */
private fun isTimeoutError(e: Throwable): Boolean {
    // Matches by exception type, by a message containing "timeout" in any case, or by any cause in
    // the chain.
    return e is HttpRequestTimeoutException ||
        e is SocketTimeoutException ||
        e.message?.contains("timeout", ignoreCase = true) == true ||
        e.cause?.let { isTimeoutError(it) } == true
}

/**
 * Checks if an exception indicates a timeout error.
 */
fun isTimeoutError(e: Exception): Boolean {
    // The cause is a Throwable, so the recursion continues in the private overload and walks the
    // whole cause chain.
    return e is HttpRequestTimeoutException ||
        e is SocketTimeoutException ||
        e.message?.contains("timeout", ignoreCase = true) == true ||
        e.cause?.let { isTimeoutError(it) } == true
}
