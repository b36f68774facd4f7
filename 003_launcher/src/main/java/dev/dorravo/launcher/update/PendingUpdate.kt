/*
 * Record of a downloaded update waiting to be applied, which PendingUpdateStore saves as JSON and
 * reads back.
 */
package dev.dorravo.launcher.update

import kotlinx.serialization.Serializable

/**
 * When a field with a default is missing from stored JSON, decoding fills in that default, so
 * writtenAtEpochMs then takes the time of decoding.
 */
@Serializable
data class PendingUpdate(
    val remoteVersion: String,
    val assetId: String,
    val assetFilename: String,
    val downloadedPath: String,
    val sha256: String = "",
    val installRoot: String,
    // Persisted argv for relaunch.
    val relaunchCmd: List<String>,
    val channel: String,
    // Compared against "TREE_REPLACE" when checking readiness.
    val applyMode: String,
    val stagingDir: String = "",
    val launcherPid: Long = 0L,
    val finalizeStartedAtEpochMs: Long = 0L,
    val writtenAtEpochMs: Long = System.currentTimeMillis(),
)
