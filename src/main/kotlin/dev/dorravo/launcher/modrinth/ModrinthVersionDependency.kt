package dev.dorravo.launcher.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Зависимость версии Modrinth: required / optional / incompatible / embedded. */
@Serializable
data class ModrinthVersionDependency(
    @SerialName("project_id") val projectId: String? = null,
    @SerialName("version_id") val versionId: String? = null,
    @SerialName("file_name") val fileName: String? = null,
    @SerialName("dependency_type") val dependencyType: String = "required",
)
