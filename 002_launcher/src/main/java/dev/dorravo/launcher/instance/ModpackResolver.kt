/*
 * Enriches a cached list of mod files with Modrinth project metadata and dependency links, by
 * matching each file against an mrpack manifest read from modsPath. Each entry's manifest download
 * URL yields a project id and a version id. resolveVersions turns these into Modrinth versions,
 * and one batch call fetches the projects for the entries and their dependencies. The lookups, the
 * per-entry version ids and the stamped entries share index order, and the enrichment step depends
 * on that. Where Modrinth lists no dependencies for an entry, its Fabric metadata supplies them,
 * and the final list goes through DependencyResolver.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.modrinth.ModrinthApi
import dev.dorravo.launcher.modrinth.ModrinthIdValidator
import dev.dorravo.launcher.modrinth.ModrinthProject
import dev.dorravo.launcher.modrinth.ModrinthVersion
import dev.dorravo.launcher.mrpack.MrpackReader
import java.nio.file.Path
import kotlinx.coroutines.I

object ModpackResolver {

    suspend fun resolveInstances(
        modsPath: Path,
        cached: InstanceList,
        modrinthApi: ModrinthApi,
        gameVersion: String?,
        loader: String?,
    ): InstanceList {
        // From here on, stamped is the entry list used, and fabricMetadata is looked up by each
        // entry's relativePath.
        val (stamped, fabricMetadata) = I.a(InstanceCacheLoader(cached))
        // Without a manifest, no Modrinth calls are made and only dependency resolution runs.
        val manifest = MrpackReader.readManifest(modsPath) ?: return DependencyResolver.resolveDependencies(stamped)
        val manifestIndex = manifest.files.associateBy { MrpackReader.normalizePath(it.path) }
        val projectIds = LinkedHashSet<String>()
        val lookups = stamped.entries.map { entry ->
            val projectFile = manifestIndex[ModFileToggler.stripDisabledFromPath(MrpackReader.normalizePath(entry.relativePath))]
            val downloadUrl = projectFile?.downloads?.firstOrNull()
            val projectId = downloadUrl?.let { MrpackReader.projectIdFromUrl(it) }
            // The LinkedHashSet drops duplicate project ids and keeps them in first-seen order.
            projectId?.let { projectIds.add(it) }
            VersionLookup(
                projectId = projectId,
                downloadUrl = downloadUrl,
                rawVersionId = downloadUrl?.let { MrpackReader.versionIdFromUrl(it) },
            )
        }
        val resolved = resolveVersions(lookups, modrinthApi, gameVersion, loader)
        val versionIdPerEntry = resolved.perEntryIds
        val dependencyProjectIds = resolved.byId.values
            .flatMap { it.dependencies }
            .mapNotNull { it.projectId }
            .filter { ModrinthIdValidator.isValid(it) }
            .toSet()
        // Project ids taken from manifest URLs were not validated when collected, so they are
        // filtered here together with the dependency ids.
        val idsToFetch = (projectIds + dependencyProjectIds).filter { ModrinthIdValidator.isValid(it) }.distinct()
        // All projects are fetched in one request, and the request is skipped entirely when there
        // is nothing to ask for.
        val projectsById = if (idsToFetch.isEmpty()) emptyMap() else modrinthApi.getProjects(idsToFetch).associateBy { it.id }
        val enriched = stamped.entries.mapIndexed { index, entry ->
            val modrinth = lookups[index].projectId?.let { projectsById[it] }
            val entryVersion = versionIdPerEntry[index]?.let { resolved.byId[it] }
            val meta = modrinth?.let {
                ModrinthEntryMeta(
                    projectId = it.id,
                    title = it.title,
                    slug = it.slug,
                    projectType = it.projectType,
                    iconUrl = it.iconUrl,
                    versionId = versionIdPerEntry[index],
                )
            }
            val deps = entryVersion?.dependencies?.mapNotNull { dep ->
                val depId = dep.projectId
                    ?.takeIf { ModrinthIdValidator.isValid(it) }
                    ?: return@mapNotNull null
                val kind = DependencyKind.fromDependencyType(dep.dependencyType)
                // Embedded dependencies are dropped, so they never appear as links.
                if (kind == DependencyKind.EMBEDDED) return@mapNotNull null
                // When the dependency's project was not fetched, its raw project id serves as the
                // title.
                ModDependencyLink(projectsById[depId]?.title ?: depId, kind, depId)
            } ?: emptyList()
            // Fall back to the Fabric metadata only when Modrinth reported no dependencies
            val fabricDeps = if (deps.isEmpty()) {
                fabricMetadata[entry.relativePath]?.let { metadata ->
                    val embeddedByFabricId = stamped.entries.filter { it.fabricModId != null }.associateBy { it.fabricModId!! }
                    val embeddedDeps = metadata.depends.keys.map { buildEmbeddedDependency(it, DependencyKind.REQUIRED, embeddedByFabricId, projectsById) }
                    val suggestedDeps = metadata.suggests.keys.map { buildEmbeddedDependency(it, DependencyKind.OPTIONAL, embeddedByFabricId, projectsById) }
                    embeddedDeps + suggestedDeps
                } ?: emptyList()
            } else emptyList()
            val indexRelativePath = ModFileToggler.stripDisabledFromPath(MrpackReader.normalizePath(entry.relativePath))
            val mergedDeps = when {
                fabricDeps.isEmpty() -> deps
                deps.isEmpty() -> fabricDeps
                else -> {
                    // The dedup key is the project id, or the mod id when there is none; Fabric
                    // links with neither key are discarded.
                    val seen = deps.mapNotNull { it.projectId ?: it.modId }.toMutableSet()
                    deps + fabricDeps.filter { dep ->
                        val key = dep.projectId ?: dep.modId
                        key != null && seen.add(key)
                    }
                }
            }
            // If no project was fetched for this entry, its previously cached Modrinth metadata is
            // kept.
            entry.copy(modrinth = meta ?: entry.modrinth, dependencies = mergedDeps, indexRelativePath = indexRelativePath)
        }
        return DependencyResolver.resolveDependencies(InstanceList.of(enriched))
    }

    private fun buildEmbeddedDependency(
        fabricModId: String,
        kind: DependencyKind,
        entriesByFabricId: Map<String, InstanceContentEntry>,
        projectsById: Map<String, ModrinthProject>,
    ): ModDependencyLink {
        // The embedded entry's cached project id is used first; otherwise a fetched project whose
        // slug equals the Fabric id ignoring case is used, e.g. "Sodium" matches "sodium". Without
        // either, projectId stays null.
        val embeddedEntry = entriesByFabricId[fabricModId]
        val projectId = embeddedEntry?.modrinth?.projectId
            ?: projectsById.values.firstOrNull { it.slug?.equals(fabricModId, ignoreCase = true) == true }?.id
        val title = embeddedEntry?.modrinth?.title
            ?: embeddedEntry?.modrinth?.projectId?.let { projectsById[it]?.title }
            ?: fabricModId
        return ModDependencyLink(title, kind, projectId, modId = fabricModId)
    }

    private suspend fun resolveVersions(
        lookups: List<VersionLookup>,
        modrinthApi: ModrinthApi,
        gameVersion: String?,
        loader: String?,
    ): ResolvedVersions {
        val urlToVersionId = mutableMapOf<String, String>()
        val ids = lookups.mapNotNull { it.validVersionId() }.distinct().toMutableList()
        // Entries whose URL carries no valid version id are matched by download URL against the project's versions
        if (loader != null) {
            val byProject = lookups.filter {
                it.rawVersionId != null && !ModrinthIdValidator.isValid(it.rawVersionId) &&
                    it.projectId != null && it.downloadUrl != null
            }.groupBy { it.projectId!! }
            for ((projectId, group) in byProject) {
                // If one project's version listing fails, it counts as having no versions, so the
                // other projects are still matched.
                val versions = runCatching { modrinthApi.getProjectVersions(projectId, gameVersion, loader) }.getOrElse { emptyList() }
                for (lookup in group) {
                    val url = lookup.downloadUrl ?: continue
                    // The first version with a file whose URL equals the download URL exactly is
                    // taken.
                    val versionId = versions.find { version -> version.files.any { it.url == url } }?.id ?: continue
                    if (ModrinthIdValidator.isValid(versionId)) {
                        ids.add(versionId)
                        urlToVersionId[url] = versionId
                    }
                }
            }
        }
        // For each lookup, a valid version id from the URL takes precedence over a version found
        // by URL matching; the list stays aligned with lookups.
        val perEntryIds = lookups.map { lookup -> lookup.validVersionId() ?: lookup.downloadUrl?.let { urlToVersionId[it] } }
        if (ids.isEmpty()) return ResolvedVersions(emptyMap(), perEntryIds)
        val byId = modrinthApi.getVersionsByIds(ids.distinct()).associateBy { it.id }
        return ResolvedVersions(byId, perEntryIds)
    }

    /**
     * The raw id is kept even when invalid, since an invalid id is what sends an entry to URL
     * matching.
     */
    private data class VersionLookup(val projectId: String?, val downloadUrl: String?, val rawVersionId: String?) {
        fun validVersionId(): String? = rawVersionId?.takeIf { ModrinthIdValidator.isValid(it) }
    }

    /**
     * byId holds the fetched versions by id, and perEntryIds holds each lookup's version id or
     * null in lookup order.
     */
    private data class ResolvedVersions(
        val byId: Map<String, ModrinthVersion>,
        val perEntryIds: List<String?>,
    )
}
