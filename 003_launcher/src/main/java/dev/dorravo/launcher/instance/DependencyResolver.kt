/*
 * Links each entry's declared dependencies to other entries in the same summary and returns a new
 * summary built from copies, with linkedRelativePath and satisfied recomputed. It indexes entries
 * three ways, by relative path, Modrinth project and Fabric mod id. It then looks up each
 * dependency's target through those maps and judges it by its kind and by whether the target is
 * enabled.
 */
package dev.dorravo.launcher.instance

object DependencyResolver {

    fun linkDependencies(summary: InstanceContentSummary): InstanceContentSummary {
        // When two entries share a project id, the later put replaces the earlier one, so the last
        // entry wins. The Fabric map below behaves the same way.
        val byMrProject = buildMap {
            summary.entries.forEach { entry ->
                entry.modrinth?.projectId?.let { put(it, entry) }
            }
        }
        val byFabricModId = buildMap {
            summary.entries.forEach { entry ->
                entry.fabricModId?.let { put(it, entry) }
            }
        }
        val byRelativePath = summary.entries.associateBy { it.relativePath }

        val linkedEntries = summary.entries.map { entry ->
            entry.copy(
                dependencies = entry.dependencies.map { dependency ->
                    // Lookup order: linked path, Modrinth project, Fabric mod id
                    val target = dependency.linkedRelativePath?.let(byRelativePath::get)
                        ?: dependency.projectId?.let(byMrProject::get)
                        ?: dependency.modId?.let(byFabricModId::get)

                    // The link is overwritten with the target found, or with null, so a link to an
                    // entry that is no longer present is cleared.
                    dependency.copy(
                        linkedRelativePath = target?.relativePath,
                        satisfied = when (dependency.kind) {
                            // An incompatible mod counts as satisfied when it is absent or
                            // disabled.
                            ModDependencyKind.INCOMPATIBLE -> target == null || !target.enabled
                            // Embedded dependencies are always satisfied. Every other kind needs a
                            // target that is present and enabled.
                            ModDependencyKind.EMBEDDED,
                            -> true

                            else -> target != null && target.enabled
                        },
                    )
                },
            )
        }
        return InstanceContentSummary(linkedEntries)
    }
}
