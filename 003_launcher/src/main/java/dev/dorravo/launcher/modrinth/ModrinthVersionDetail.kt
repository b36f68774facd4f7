package dev.dorravo.launcher.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A specific published build of a Modrinth project.
 */
@Serializable
data class ModrinthVersionDetail(
    val id: String,
    @SerialName("project_id") val projectId: String,
    @SerialName("version_number") val versionNumber: String? = null,
    @SerialName("date_published") val datePublished: String? = null,
    @SerialName("version_type") val versionType: String = "release",
    /** Modrinth's environment hint (may be null). */
    val environment: String? = null,
    val loaders: List<String> = emptyList(),
    @SerialName("game_versions") val gameVersions: List<String> = emptyList(),
    val files: List<ModrinthVersionFile> = emptyList(),
    val dependencies: List<ModrinthVersionDependency> = emptyList(),
)
