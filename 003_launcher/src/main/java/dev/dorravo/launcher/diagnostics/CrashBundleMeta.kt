/*
 * Serializable record of one crash: launcher version, instance id and name, exit code, summary
 * text, and the start and crash timestamps.
 */
package dev.dorravo.launcher.diagnostics

import kotlinx.serialization.Serializable

@Serializable
data class CrashBundleMeta(
    val launcherVersion: String,
    val instanceId: String,
    val instanceName: String,
    val exitCode: Int,
    val summary: String,
    val startedAt: Long,
    val crashedAt: Long,
)
