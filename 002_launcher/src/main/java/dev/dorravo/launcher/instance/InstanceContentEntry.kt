/*
 * Describes one content file found in an instance. InstanceMerger fills the remote-derived fields:
 * modrinth, fabricModId, dependencies, updateAvailable and indexRelativePath.
 */
package dev.dorravo.launcher.instance

data class InstanceContentEntry(
    val name: String,
    val category: ContentCategory,
    val sizeBytes: Long,
    val relativePath: String,
    val filePath: String,
    val enabled: Boolean = true,
    val modrinth: ModrinthEntryMeta? = null,
    val fabricModId: String? = null,
    val dependencies: List<ModDependencyLink> = emptyList(),
    val updateAvailable: Boolean = false,
    val indexRelativePath: String? = null,
)
