/*
 * Describes one file download: id, source URL, target path, optional SHA-1/512/256 digests,
 * expected size, resume flag.
 */
package dev.dorravo.launcher.download

import java.nio.file.Path

data class DownloadTask(
    val id: String,
    val url: String,
    val destination: Path,
    val expectedSha1: String? = null,
    val expectedSha512: String? = null,
    val expectedSha256: String? = null,
    val expectedTotalBytes: Long? = null,
    val resume: Boolean = true,
)
