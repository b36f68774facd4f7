/*
 * Serializable diagnostics payload. Category, reason and message are required, and the other
 * fields default to null or an empty map.
 */
package dev.dorravo.launcher.diagnostics

import kotlinx.serialization.Serializable

@Serializable
internal data class LauncherDiagnosticsBody(
    val category: String,
    val reason: String,
    val message: String,
    val detail: String? = null,
    val playerName: String? = null,
    val gameVersion: String? = null,
    val launcherVersion: String? = null,
    val context: Map<String, String> = emptyMap(),
)
