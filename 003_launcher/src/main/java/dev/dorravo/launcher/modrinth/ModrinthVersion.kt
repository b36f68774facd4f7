/*
 * Decodes one version record and maps its snake_case keys to camelCase properties; only id and
 * project_id are required, while the other fields have defaults.
 */
package dev.dorravo.launcher.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ModrinthVersion(
    val id: String,
    @SerialName("project_id") val projectId: String,
    val dependencies: List<ModrinthVersionDependency> = emptyList(),
    @SerialName("version_number") val versionNumber: String? = null,
)
