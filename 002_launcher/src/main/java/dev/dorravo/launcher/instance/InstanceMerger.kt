/*
 * Enriches the locally scanned entries with metadata from a remote instance list, taking the
 * user's content overrides into account. It then passes the merged list through
 * DependencyResolver. Each base entry is matched to at most one remote entry, and an entry with no
 * match is kept unchanged.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.mrpack.MrpackReader

object InstanceMerger {

    fun merge(base: InstanceList, remote: InstanceList?, overrides: List<ContentOverride>): InstanceList {
        // With no remote list or no overrides, the base list is returned unchanged, and dependency
        // resolution is skipped too.
        if (remote == null || overrides.isEmpty()) return base

        val overridesByPath = overrides.associateBy { it.relativePath }
        val remoteByPath = remote.instances.associateBy { it.relativePath }
        val overridesByOriginal = overrides.associateBy { it.originalRelativePath }
        val remoteByProjectId = remote.instances
            .mapNotNull { re -> re.modrinth?.projectId?.let { it to re } }
            .toMap()
        val remoteByFabricId = remote.instances
            .mapNotNull { re -> re.fabricModId?.let { it to re } }
            .toMap()
        val overrideProjectIds = overrides.map { it.projectId }.toSet()

        val mergedEntries = base.instances.map { entry ->
            val override = overridesByPath[entry.relativePath]

            // An override on this path means the local file replaced a remote one, so the remote
            // entry is looked up under the override's original path.
            val remoteMatch = if (override != null) {
                remoteByPath[override.originalRelativePath]
            } else {
                // The fallbacks are tried in order: same path, then same Fabric mod id, then the
                // same Modrinth project id. The project-id fallback only accepts a project named
                // by some override, whose remote path is also an override's original path.
                remoteByPath[entry.relativePath]
                    ?: entry.fabricModId?.let { remoteByFabricId[it] }
                    ?: remoteByProjectId.values.firstOrNull { re ->
                        re.modrinth?.projectId?.let { pid -> pid in overrideProjectIds && pid == entry.modrinth?.projectId } == true
                            && overridesByOriginal[re.relativePath] != null
                    }
            }

            if (remoteMatch == null) return@map entry

            val effectiveOverride = override
                ?: overridesByOriginal[remoteMatch.relativePath]
                ?: remoteMatch.modrinth?.projectId?.let { pid -> overrides.find { ov -> ov.projectId == pid } }

            // If the remote match lacks Modrinth metadata, the entry's modrinth becomes null. An
            // overridden entry never reports an update, and indexRelativePath is derived from the
            // local path with .disabled removed.
            entry.copy(
                modrinth = remoteMatch.modrinth?.let { meta ->
                    meta.copy(versionId = effectiveOverride?.versionId ?: meta.versionId)
                },
                fabricModId = remoteMatch.fabricModId ?: entry.fabricModId,
                dependencies = remoteMatch.dependencies,
                updateAvailable = if (effectiveOverride == null) {
                    remoteMatch.modrinth?.projectId !in overrideProjectIds && remoteMatch.updateAvailable
                } else {
                    false
                },
                indexRelativePath = ModFileToggler.stripDisabledFromPath(
                    MrpackReader.indexPathFor(entry.relativePath),
                ),
            )
        }

        return DependencyResolver.resolveDependencies(InstanceList(mergedEntries))
    }
}
