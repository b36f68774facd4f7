/*
 * Bundles the project, version, relative path and file chosen by an install.
 */
package dev.dorravo.launcher.modrinth

data class ModrinthInstallResult(
    val projectId: String,
    val versionId: String,
    val relativePath: String,
    val detail: ModrinthVersionDetail,
    val file: ModrinthVersionFile,
)
