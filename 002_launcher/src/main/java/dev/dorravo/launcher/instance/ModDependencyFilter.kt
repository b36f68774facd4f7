/*
 * Runs a fixed order of checks on one dependency link and returns true only if the link is
 * unsatisfied, not embedded or built in, not incompatible, and has a project id.
 */
package dev.dorravo.launcher.instance

import java.util.Locale

/**
 * Decides whether a dependency link still needs to be downloaded.
 * Skips satisfied, embedded, built-in, incompatible and project-less links.
 */
object ModDependencyFilter {
    /**
     * For example, "fabric-networking-api-v1" matches, but "fabric-api" does not, because it lacks
     * the trailing -v and digits.
     */
    private val loaderIdPattern = Regex("^fabric-[a-z0-9-]+-v\\d+$")

    private val builtInModIds = setOf(
        "fabricloader",
        "fabric",
        "fabric-language-kotlin",
        "java",
        "minecraft",
        "forge",
        "neoforge",
    )

    fun needsDownload(link: ModDependencyLink): Boolean {
        if (link.satisfied) {
            return false
        }
        val modId = link.modId
        // The mod id is trimmed and lowercased first, so " Fabric " counts as built in. A null or
        // blank id never does.
        val isEmbedded = link.kind == DependencyKind.EMBEDDED ||
            modId?.trim()?.lowercase(Locale.ROOT).orEmpty().let { id ->
                id.isNotEmpty() &&
                    (id in builtInModIds || id.matches(loaderIdPattern))
            }
        if (isEmbedded) {
            return false
        }
        if (link.kind == DependencyKind.INCOMPATIBLE) {
            return false
        }
        // Links without a project id have nothing to fetch.
        return link.projectId != null
    }
}
