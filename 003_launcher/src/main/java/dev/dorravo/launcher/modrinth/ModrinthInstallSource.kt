/*
 * Names where an install comes from: a project slug with an optional version, or an archive URL.
 */
package dev.dorravo.launcher.modrinth

sealed interface ModrinthInstallSource {
    data class ProjectSource(
        val slug: String,
        val versionId: String? = null,
    ) : ModrinthInstallSource

    data class ArchiveSource(
        val url: String,
    ) : ModrinthInstallSource
}
