package dev.dorravo.launcher.download

/**
 * Immutable snapshot of download progress state.
 *
 * - completed/total: File-level progress (files done / total files)
 * - currentFileBytes/currentFileTotalBytes: Per-file byte progress
 * - sessionDownloadedBytes/sessionTotalBytes: Accumulated byte progress
 * - bytesPerSecond: Current download speed
 */
data class DownloadProgress(
    val completed: Int = 0,
    val total: Int = 0,
    val currentFile: String = "",
    val currentFileBytes: Long = 0,
    val currentFileTotalBytes: Long = 0,
    val bytesPerSecond: Long = 0,
    val estimatedSecondsRemaining: Long? = null,
    val sessionDownloadedBytes: Long = 0,  // Fallback for percentage display
    val sessionTotalBytes: Long = 0,       // Fallback for percentage display
)
