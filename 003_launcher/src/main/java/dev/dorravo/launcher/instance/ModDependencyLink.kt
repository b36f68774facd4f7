/*
 * Holds one serializable mod dependency entry: its kind, whether it is satisfied, and optional
 * identifiers and display details.
 */
package dev.dorravo.launcher.instance

import kotlinx.serialization.Serializable

@Serializable
data class ModDependencyLink(
    val label: String,
    val kind: ModDependencyKind,
    val projectId: String? = null,
    val modId: String? = null,
    val satisfied: Boolean = false,
    val linkedRelativePath: String? = null,
    val description: String? = null,
    val iconUrl: String? = null,
    /** 사람이 읽을 수 있는 버전 요구 조건. */
    val versionRequirement: String? = null,
) {
    /**
     * Returns null when projectId is null; otherwise it puts the id into the Modrinth project page
     * address without validating it.
     */
    fun modrinthPageUrl(): String? =
        projectId?.let { "https://modrinth.com/project/$it" }
}
