/*
 * Turns DownloadProgress snapshots and raw numbers into UI text. fraction picks the most precise
 * progress source and percent scales it, while the other helpers format speed, ETA and sizes in
 * binary units. isTimeout classifies errors by walking their cause chain.
 */
package dev.dorravo.launcher.download

import io.ktor.client.plugins.HttpRequestTimeoutException
import java.net.SocketTimeoutException
import kotlin.ranges.coerceIn

object ProgressFormatter {
    fun percent(progress: DownloadProgress): Int? {
        val value = fraction(progress) ?: return null
        // Truncates rather than rounds, so a fraction of 0.456 gives 45.
        return (value * 100f).toInt().coerceIn(0, 100)
    }

    // Prefers the current file's bytes, then the session's bytes, then the file count
    fun fraction(progress: DownloadProgress): Float? {
        if (progress.currentFileTotalBytes > 0) {
            return (progress.currentFileBytes.toFloat() / progress.currentFileTotalBytes).coerceIn(0f, 1f)
        }
        if (progress.sessionTotalBytes > 0) {
            return (progress.sessionDownloadedBytes.toFloat() / progress.sessionTotalBytes).coerceIn(0f, 1f)
        }
        // A single-file total skips the count ratio, since it could only jump from 0 to 1.
        if (progress.total > 1) {
            return (progress.completed.toFloat() / progress.total).coerceIn(0f, 1f)
        }
        if (progress.total == 1 && progress.completed > 0) return 1f
        return null
    }

    fun formatSpeed(bytesPerSecond: Long): String? {
        if (bytesPerSecond <= 0) return null
        return "${formatBytes(bytesPerSecond)}/s"
    }

    fun formatEta(seconds: Long?): String? {
        val value = seconds ?: return null
        if (value <= 0) return null
        return when {
            value < 60 -> "~$value с"
            // Both parts are truncated, so 3725 seconds shows "~1 ч 2 мин".
            value < 3600 -> "~${value / 60} мин"
            else -> "~${value / 3600} ч ${(value % 3600) / 60} мин"
        }
    }

    fun formatBytes(bytes: Long): String = when {
        bytes <= 0 -> "0 B"
        bytes < 1024 -> "$bytes B"
        // format uses the default locale, so 1536 bytes shows "1.5 KB" or "1,5 KB" depending on
        // the machine.
        bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
        bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
        else -> "%.2f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
    }

    fun isTimeout(e: Exception): Boolean = isTimeoutThrowable(e)

    private fun isTimeoutThrowable(e: Throwable): Boolean {
        if (e is HttpRequestTimeoutException || e is SocketTimeoutException) return true
        // Any message containing "timeout", in any case, counts as a timeout.
        if (e.message?.contains("timeout", ignoreCase = true) == true) return true
        // Recurses through nested causes, so a wrapped timeout is still detected.
        return e.cause?.let { isTimeoutThrowable(it) } == true
    }
}
