/*
 * Describes one dependency of a mod: its label, kind, optional project and mod ids, and whether it
 * is already met.
 */
package dev.dorravo.launcher.instance

data class ModDependencyLink(
    val label: String,
    val kind: DependencyKind,
    val projectId: String? = null,
    val modId: String? = null,
    val satisfied: Boolean = false,
    val linkedRelativePath: String? = null,
) {
    /**
     * Null when no project id is known.
     */
    val projectUrl: String?
        get() = projectId?.let { "https://modrinth.com/project/$it" }
}
