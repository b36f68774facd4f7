/*
 * Decides whether a dependency link names a file worth downloading, rejecting satisfied links,
 * built-in mod ids, embedded or incompatible kinds and links lacking a project id.
 */
package dev.dorravo.launcher.instance

/**
 * Which [ModDependencyLink] entries can be resolved to a downloadable file.
 */
object DependencyFilter {

    fun isDownloadable(link: ModDependencyLink): Boolean {
        if (link.satisfied) return false
        // A null modId skips this check; ids are trimmed and lowercased first, so " Minecraft "
        // counts as built in.
        if (link.modId?.isBuiltInOrEmbedded() == true) return false
        if (link.kind == ModDependencyKind.EMBEDDED) return false
        if (link.kind == ModDependencyKind.INCOMPATIBLE) return false
        if (link.projectId == null) return false
        return true
    }

    /** Minecraft, loaders, Fabric API internals — never download these as jars. */
    private fun String.isBuiltInOrEmbedded(): Boolean {
        val id = trim().lowercase()
        if (id.isEmpty()) return false
        if (id in BUILTIN_MOD_IDS) return true
        if (FABRIC_ID_PATTERN.matches(id)) return true
        return false
    }

    private val BUILTIN_MOD_IDS = setOf(
        "fabricloader",
        "fabric",
        "fabric-language-kotlin",
        "java",
        "minecraft",
        "forge",
        "neoforge",
    )

    /**
     * "fabric-networking-api-v1" matches; "fabric-api" lacks the "-v" plus digits suffix and does
     * not.
     */
    private val FABRIC_ID_PATTERN = Regex("^fabric-[a-z0-9-]+-v\\d+$")
}
