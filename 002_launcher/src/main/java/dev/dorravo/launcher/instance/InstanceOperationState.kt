/*
 * Immutable snapshot of one running instance operation, with its display labels, phase text and
 * optional download progress.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.download.DownloadProgress

data class InstanceOperationState(
    val instanceId: String,
    val instanceName: String,
    val headline: String,
    val phaseBase: String,
    val phase: String,
    val progress: DownloadProgress? = null,
)
