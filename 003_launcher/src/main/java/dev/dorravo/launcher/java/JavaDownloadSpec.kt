/*
 * Download details for one Java major: archive URL, size in bytes and folder hint.
 */
package dev.dorravo.launcher.java

data class JavaDownloadSpec(
    val majorVersion: Int,
    val url: String,
    val archiveSizeBytes: Long,
    val extractFolderHint: String,
)
