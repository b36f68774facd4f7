/*
 * Marks each content entry's dependencies as satisfied or not by looking up their targets among
 * the same list's entries. It also records the matched entry's relative path and returns a new
 * list.
 */
package dev.dorravo.launcher.instance

object DependencyResolver {
    @JvmStatic
    fun resolveDependencies(instances: InstanceList): InstanceList {
        // When two entries share a project id or mod id, associateBy keeps the later one.
        val byProjectId = instances.entries.filter { it.modrinth != null }.associateBy { it.modrinth!!.projectId }
        val byModId = instances.entries.filter { it.fabricModId != null }.associateBy { it.fabricModId!! }

        val resolved = instances.entries.map { entry ->
            val resolvedDeps = entry.dependencies.map { dep ->
                // Prefer the project id match, then fall back to the mod id.
                val target = dep.projectId?.let { byProjectId[it] } ?: dep.modId?.let { byModId[it] }
                val satisfied = when (dep.kind) {
                    // An incompatible dependency is satisfied when its target is absent or
                    // disabled, and an embedded one always counts as satisfied.
                    DependencyKind.INCOMPATIBLE -> target == null || !target.enabled
                    DependencyKind.EMBEDDED -> true
                    else -> target != null && target.enabled
                }
                dep.copy(satisfied = satisfied, linkedRelativePath = target?.relativePath)
            }
            entry.copy(dependencies = resolvedDeps)
        }
        return InstanceList(resolved)
    }
}
