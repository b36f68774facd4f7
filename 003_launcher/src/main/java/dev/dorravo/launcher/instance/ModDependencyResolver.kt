/*
 * Enriches an instance's mod entries with Modrinth project data and dependency links. Local links
 * come from Fabric metadata first. Mod ids that still lack a project or a local file are looked up
 * by name in a concurrent job while versions resolve. Projects for the resolved versions and their
 * dependencies are then fetched, and each entry falls back to its own values wherever a step
 * yields nothing. The named result passes through DependencyResolver.linkDependencies.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.modrinth.ModrinthApi
import dev.dorravo.launcher.modrinth.ProjectIdValidator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

class ModDependencyResolver(
    private val instance: InstanceContentSummary,
    private val fabricMods: Map<String, FabricModMetadata>,
    private val modrinthApi: ModrinthApi
) : suspend (CoroutineScope) -> InstanceContentSummary {
    override suspend fun invoke(scope: CoroutineScope): InstanceContentSummary {
        // Links are keyed by relative path, with no Modrinth projects known yet, so only local
        // metadata can link them.
        val dependencyMap = instance.entries.associate {
            it.relativePath to ModpackDependencyResolver.buildDependencyLinks(
                entry = it,
                allEntries = instance.entries,
                metaByRelPath = fabricMods,
                projectsById = emptyMap()
            )
        }

        // A link counts as unresolved only if it has neither a project id nor a local path;
        // distinct keeps each id to one lookup.
        val unresolvedModIds = dependencyMap.values.flatten()
            .filter { it.projectId == null && it.linkedRelativePath == null }
            .mapNotNull { it.modId }
            .distinct()

        // Names of still unlinked mods are looked up while the versions resolve
        val nameLookupJob = scope.async(block = FetchModrinthProjects(unresolvedModIds, modrinthApi))

        // If the 4-second limit passes, the map is empty and every entry keeps its existing
        // version and Modrinth data.
        val resolved = withTimeoutOrNull(4_000, ResolveModrinthVersions(modrinthApi, instance)) ?: emptyMap()

        // Each version contributes its own project id plus every dependency's project id, so one
        // request covers both.
        val relatedProjectIds = resolved.values.flatMap { version ->
            buildList {
                add(version.projectId)
                addAll(version.dependencies.mapNotNull { it.projectId })
            }
        }
            .filter { ProjectIdValidator.isValidProjectId(it) }
            .distinct()

        // A timeout here leaves projectsById empty, so Modrinth dependency links are built without
        // project details.
        val projectsById = withTimeoutOrNull(3_000) {
            modrinthApi.getProjects(relatedProjectIds).associateBy { it.id }
        } ?: emptyMap()

        val enrichedMods = instance.entries.map { mod ->
            val version = resolved[mod.relativePath]
            val project = version?.let { projectsById[it.projectId] }
            val modrinthDeps = version?.dependencies.orEmpty()
                .mapNotNull { dep -> with(ModpackDependencyResolver) { dep.toDependencyLink(projectsById) } }
            // Modrinth-derived links are passed before the locally derived ones.
            val deps = ModpackDependencyResolver.mergeLinks(
                modrinthDeps,
                dependencyMap[mod.relativePath].orEmpty()
            )
            mod.copy(
                modrinth = project?.let {
                    ModrinthEntryMeta(
                        projectId = it.id,
                        title = it.title,
                        slug = it.slug,
                        projectType = it.projectType,
                        iconUrl = it.iconUrl,
                        versionId = version?.id
                    )
                } ?: mod.modrinth,
                dependencies = deps,
                description = project?.description?.trim()?.takeIf { it.isNotEmpty() } ?: mod.description,
                version = version?.versionNumber ?: mod.version
            )
        }

        // Awaited only now, so the name lookup overlaps both timed Modrinth requests.
        val nameLookup = nameLookupJob.await()
        val named = enrichedMods.map { mod ->
            mod.copy(
                dependencies = mod.dependencies.map { link ->
                    val project = link.modId?.let { nameLookup[it] } ?: return@map link
                    link.copy(
                        label = project.title,
                        projectId = project.id,
                        description = project.description,
                        iconUrl = project.iconUrl
                    )
                }
            )
        }

        val linked = InstanceContentSummary.of(named)
        return DependencyResolver.linkDependencies(linked)
    }
}
