package dev.dorravo.launcher.instance

data class DependencyTreeNode(
    val id: String,
    val label: String,
    val relativePath: String? = null,
    val enabled: Boolean = false,
    val missing: Boolean = false,
    val description: String? = null,
    val iconUrl: String? = null,
    val version: String? = null,
) {
    /** Returns a copy with a different icon URL while preserving all other fields. */
    fun withIconUrl(newIconUrl: String?): DependencyTreeNode = copy(iconUrl = newIconUrl)
}
