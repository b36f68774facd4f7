package dev.dorravo.launcher.instance

import kotlinx.serialization.Serializable

/**
 * Serializable record of a single content file belonging to an instance.
 */
@Serializable
data class PersistedContentEntry(
    val name: String,
    val category: String,
    val sizeBytes: Long,
    val relativePath: String,
    val filePath: String,
    val enabled: Boolean = true,
    val fabricModId: String? = null,
    val updateAvailable: Boolean = false,
    val indexRelativePath: String? = null,
    val modrinthProjectId: String? = null,
    val modrinthTitle: String? = null,
    val modrinthSlug: String? = null,
    val modrinthProjectType: String? = null,
    val modrinthIconUrl: String? = null,
    val modrinthVersionId: String? = null
)
