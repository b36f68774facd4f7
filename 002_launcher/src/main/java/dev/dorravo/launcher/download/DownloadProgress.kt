/*
 * Holds one snapshot of a download run: file counts, the current file's bytes, speed, ETA and
 * session byte totals, which ProgressFormatter reads.
 */
package dev.dorravo.launcher.download

import kotlin.ranges.coerceAtMost

data class DownloadProgress(
    val completed: Int = 0,
    val total: Int = 0,
    val currentFile: String = "",
    val currentFileBytes: Long = 0,
    val currentFileTotalBytes: Long = 0,
    val bytesPerSecond: Long = 0,
    val estimatedSecondsRemaining: Long? = null,
    val sessionDownloadedBytes: Long = 0,
    val sessionTotalBytes: Long = 0,
) {
    /** Completed count for UI, capped at total to avoid «9/8». */
    fun displayCompleted(): Int {
        if (total <= 0) return 0
        // A file in flight is counted as the next one. Completed 3 of 8 with a current file shows
        // 4, while 8 of 8 with a current file still shows 8.
        return if (currentFile.isNotBlank()) (completed + 1).coerceAtMost(total) else completed
    }
}
