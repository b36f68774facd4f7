/*
 * Rebuilds the current content list after files have been updated, taking metadata from a freshly
 * scanned summary while keeping the current entries' order and paths. Each current entry is
 * matched to a fresh entry and to the mutation that touched it. It then takes the fresh Modrinth,
 * Fabric and dependency data, and DependencyResolver.linkDependencies relinks the whole list.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.mrpack.MrpackManager

object ModUpdateMerger {
    @JvmStatic
    fun merge(
        current: InstanceContentSummary,
        incoming: InstanceContentSummary?,
        mutations: List<ContentFileMutation>
    ): InstanceContentSummary {
        val fresh = incoming ?: return current
        // With no fresh summary or no mutations, the current summary is returned as it is.
        if (mutations.isEmpty()) return current

        // associateBy keeps the last mutation when keys repeat, and toMap below does the same for
        // repeated project IDs.
        val mutationsByNewPath = mutations.associateBy { it.newRelativePath }
        val mutationsByOldPath = mutations.associateBy { it.oldRelativePath }
        val updatedProjectIds = mutations.map { it.projectId }.toSet()
        val indexByPath = fresh.entries.associateBy { it.relativePath }
        val indexByProjectId = fresh.entries.mapNotNull { entry -> entry.modrinth?.projectId?.let { it to entry } }.toMap()
        val indexByFabricModId = fresh.entries.mapNotNull { entry -> entry.fabricModId?.let { it to entry } }.toMap()

        val merged = current.entries.map { entry ->
            val mutation = mutationsByNewPath[entry.relativePath]
            // An entry at a mutation's new path is looked up by the mutation's old path, then by
            // project ID. Other entries are looked up by their own path, then by Fabric mod ID. An
            // entry with no match stays unchanged.
            val matchFresh = if (mutation != null) {
                indexByPath[mutation.oldRelativePath]
                    ?: indexByProjectId[mutation.projectId]
            } else {
                indexByPath[entry.relativePath]
                    ?: entry.fabricModId?.let { indexByFabricModId[it] }
            } ?: return@map entry

            // Without a direct mutation, one is found by the fresh entry's path as an old path,
            // then by its Modrinth project ID.
            val effectiveMutation = mutation
                ?: mutationsByOldPath[matchFresh.relativePath]
                ?: matchFresh.modrinth?.projectId?.let { projectId ->
                    mutations.firstOrNull { it.projectId == projectId }
                }
            // updateAvailable becomes false whenever a mutation applies. Otherwise it keeps the
            // fresh flag only if that project was not updated, so a true flag for an updated
            // project "abc" turns false. indexRelativePath is the normalized current path without
            // the ".disabled" suffix.
            entry.copy(
                modrinth = matchFresh.modrinth?.withVersionId(effectiveMutation?.versionId ?: matchFresh.modrinth.versionId),
                fabricModId = matchFresh.fabricModId ?: entry.fabricModId,
                fabricModName = matchFresh.fabricModName ?: entry.fabricModName,
                dependencies = matchFresh.dependencies,
                updateAvailable = if (effectiveMutation != null) false else matchFresh.modrinth?.projectId !in updatedProjectIds && matchFresh.updateAvailable,
                indexRelativePath = DisabledFiles.stripDisabledFromPath(
                    MrpackManager.normalizePath(entry.relativePath)
                )
            )
        }

        return DependencyResolver.linkDependencies(InstanceContentSummary(merged))
    }
}
