/*
 * Serializable manifest that nests CrashBundleMeta with host details, the command list, a mod list
 * and a files map from string keys to integers; system may be null.
 */
package dev.dorravo.launcher.diagnostics

import kotlinx.serialization.Serializable

@Serializable
data class CrashManifest(
    val meta: CrashBundleMeta,
    val os: String,
    val launcherJava: String,
    val cpuCores: Int,
    val system: String?,
    val command: List<String>,
    val mods: List<String>,
    val files: Map<String, Int>,
)
