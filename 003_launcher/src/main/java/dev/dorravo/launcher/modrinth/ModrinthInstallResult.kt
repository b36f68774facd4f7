package dev.dorravo.launcher.modrinth

data class ModrinthInstallResult(
    val projectId: String,
    val versionId: String,
    val relativePath: String,
    private val version: ModrinthVersionDetail,
    val file: ModrinthVersionFile,
)
