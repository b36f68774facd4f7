/*
 * Builds the displayed content summary of a modpack instance by joining local mod metadata, the
 * pack's mrpack manifest and Modrinth data. resolveModpack matches each scanned entry to its
 * manifest file, reads Modrinth project and version ids from that file's download URL, and fetches
 * versions and projects under short timeouts. It then merges dependencies declared on Modrinth
 * with those in Fabric metadata and links them to entries present in the pack.
 * enrichModpackDependencies installs missing downloadable required dependencies and, when any
 * succeed, rescans and runs resolveModpack again.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.modrinth.ModrinthApi
import dev.dorravo.launcher.modrinth.ModrinthProject
import dev.dorravo.launcher.modrinth.ModrinthVersion
import dev.dorravo.launcher.modrinth.ModrinthVersionDependency
import dev.dorravo.launcher.modrinth.ProjectIdValidator
import dev.dorravo.launcher.mrpack.MrpackManager
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

object ModpackDependencyResolver {

    suspend fun resolveModpack(
        packFilePath: Path,
        summary: InstanceContentSummary,
        api: ModrinthApi,
        mcVersion: String,
        loader: String?,
    ): InstanceContentSummary {
        // metaByRelPath is keyed by each entry's relativePath, and later steps use it for provided
        // ids and Fabric dependencies; when the manifest cannot be read, the same metadata goes to
        // ModDependencyResolver instead.
        val (baseSummary, metaByRelPath) = coroutineScope(LoadModMetadata(summary))
        val manifest = MrpackManager.readManifest(packFilePath) ?: return coroutineScope(ModDependencyResolver(baseSummary, metaByRelPath, api))

        // Manifest paths are normalized, and entry paths are normalized with the disabled marker
        // stripped, so a disabled mod still finds its manifest record.
        val fileByPath = manifest.files.associateBy { MrpackManager.normalizePath(it.path) }
        val projectIdsFromFiles = mutableSetOf<String>()
        // lookups stays index-aligned with baseSummary.entries, because lookups[index] and
        // perEntryVersionIds[index] are read by position further down; only the first download URL
        // is used to extract ids.
        val lookups = baseSummary.entries.map { entry ->
            val mrFile = fileByPath[MrpackManager.normalizePath(entry.relativePath).let(DisabledFiles::stripDisabledFromPath)]
            val url = mrFile?.downloads?.firstOrNull()
            val projectId = url?.let { MrpackManager.extractProjectId(it) }
            if (projectId != null) projectIdsFromFiles.add(projectId)
            VersionLookup(projectId = projectId, downloadUrl = url, rawVersionId = url?.let { MrpackManager.extractVersionId(it) })
        }

        // If version resolution takes longer than 5 seconds, every entry gets a null version id
        // and the version map is empty, so the result falls back to local data instead of failing.
        val resolved = withTimeoutOrNull(5_000L, ModResolveAttempt(lookups, api, mcVersion, loader))
        val perEntryVersionIds = resolved?.perEntryIds ?: List(lookups.size) { null }
        val versionResponsesById = resolved?.byId ?: emptyMap()

        // Projects named in Modrinth dependency declarations are fetched in the same batch as the
        // pack's own projects, so dependency labels and slugs are available without a second
        // request.
        val dependencyProjectIds = versionResponsesById.values
            .flatMap { it.dependencies }
            .mapNotNull { it.projectId }
            .filter { ProjectIdValidator.isValidProjectId(it) }
            .toSet()
        val allProjectIds = (projectIdsFromFiles + dependencyProjectIds)
            .filter { ProjectIdValidator.isValidProjectId(it) }
            .distinct()

        // A 4 second timeout yields an empty list, and entries then keep their existing Modrinth
        // info when it still matches.
        val projectResponses = if (allProjectIds.isNotEmpty()) {
            withTimeoutOrNull(4_000L, ProjectListLoader(api, allProjectIds)) ?: emptyList()
        } else {
            emptyList()
        }
        val projectsById = projectResponses.associateBy { it.id }
        // A fabricModId assignment overwrites any key, while provided ids only fill empty keys; if
        // entry A provides "cloth_config" and entry B has mod id "cloth-config", the key
        // "cloth-config" maps to B in either order.
        val entryIndexById = LinkedHashMap<String, InstanceContentEntry>()
        for (entry in baseSummary.entries) {
            entry.fabricModId?.let { entryIndexById[normalizeSlug(it)] = entry }
            for (provided in metaByRelPath[entry.relativePath]?.providedIds.orEmpty()) {
                entryIndexById.putIfAbsent(normalizeSlug(provided), entry)
            }
        }

        val updatedEntries = baseSummary.entries.mapIndexed { index, entry ->
            val modrinthProject = lookups[index].projectId?.let { id -> projectsById[id] }
            val versionData = perEntryVersionIds[index]?.let { versionResponsesById[it] }
            val modrinthInfo = modrinthProject?.let {
                ModrinthEntryMeta(
                    projectId = it.id,
                    title = it.title,
                    slug = it.slug,
                    projectType = it.projectType,
                    iconUrl = it.iconUrl,
                    versionId = perEntryVersionIds[index],
                )
            }
            // A Modrinth dependency is linked to a local entry through the normalized slug of its
            // fetched project; a dependency whose project was not fetched stays unlinked.
            val links = versionData?.dependencies
                ?.mapNotNull { dep -> dep.toDependencyLink(projectsById) }
                ?.map { link ->
                    val dependencySlug = link.projectId?.let { pid ->
                        projectsById[pid]?.slug
                    }
                    val linkedEntry = dependencySlug?.let { entryIndexById[normalizeSlug(it)] }
                    if (linkedEntry != null) link.copy(linkedRelativePath = linkedEntry.relativePath) else link
                }
                ?: emptyList()
            // mergeLinks keeps Modrinth links first, and adds a Fabric link only when its project
            // id or mod id is not already present.
            val fabricLinks = buildDependencyLinks(
                entry = entry,
                allEntries = baseSummary.entries,
                metaByRelPath = metaByRelPath,
                projectsById = projectsById,
            )
            // Stored in the same normalized form as the manifest keys, without the disabled
            // marker.
            val packIndexPath = DisabledFiles.stripDisabledFromPath(MrpackManager.normalizePath(entry.relativePath))
            entry.copy(
                // Existing Modrinth info is kept only when it plausibly belongs to the entry's mod id
                modrinth = modrinthInfo ?: entry.modrinth?.takeIf { existing ->
                    val modId = entry.fabricModId
                    // With no mod id there is nothing to compare, so any existing info is kept.
                    if (modId.isNullOrBlank()) {
                        true
                    } else {
                        val normalizedId = normalizeSlug(modId)
                        val normalizedSlug = normalizeSlug(existing.slug)
                        // For example, mod id "Sodium_Extra" becomes "sodium-extra" and slug
                        // "sodium-extra-fabric" strips to "sodium-extra", so the existing info is
                        // kept.
                        normalizedId == normalizedSlug ||
                            stripLoaderSuffix(normalizedId) == stripLoaderSuffix(normalizedSlug)
                    }
                },
                dependencies = mergeLinks(links, fabricLinks),
                indexRelativePath = packIndexPath,
                description = modrinthProject?.description?.trim()?.takeIf { it.isNotEmpty() } ?: entry.description,
                version = versionData?.versionNumber ?: entry.version,
            )
        }

        // These are Fabric dependencies that matched neither a Modrinth project nor a local entry;
        // their mod ids are passed to fetchProjects as ids.
        val unmappedModIds = updatedEntries.flatMap { it.dependencies }
            .filter { it.projectId == null && it.linkedRelativePath == null }
            .mapNotNull { it.modId }
            .distinct()
        val projectLookup = fetchProjects(unmappedModIds, api)
        val linkedEntries = updatedEntries.map { entry ->
            entry.copy(dependencies = entry.dependencies.map { dep ->
                val project = dep.modId?.let { projectLookup[it] }
                // Only label, project id, description and icon are filled in, and
                // linkedRelativePath stays null.
                if (project != null) {
                    dep.copy(
                        label = project.title,
                        projectId = project.id,
                        description = project.description,
                        iconUrl = project.iconUrl,
                    )
                } else {
                    dep
                }
            })
        }

        return DependencyResolver.linkDependencies(InstanceContentSummary.of(linkedEntries))
    }

    /**
     * Ставит недостающие обязательные зависимости, которые можно скачать с Modrinth,
     * и, если что-то поставлено, заново сканирует и связывает содержимое сборки.
     */
    suspend fun enrichModpackDependencies(
        gameDir: Path,
        summary: InstanceContentSummary,
        api: ModrinthApi,
        installer: ModInstaller,
        mcVersion: String,
        loader: String?,
        freshScan: (Path) -> InstanceContentSummary,
    ): InstanceContentSummary {
        // Only enabled entries count, and links are deduplicated by projectId, so all links with a
        // null projectId collapse into the first one.
        val missing = summary.entries
            .filter { it.enabled }
            .flatMap { it.dependencies }
            .filter { it.kind == ModDependencyKind.REQUIRED && DependencyFilter.isDownloadable(it) }
            .distinctBy { it.projectId }
        if (missing.isEmpty()) return summary
        var installed = 0
        for (link in missing) {
            try {
                // A null loader is treated as "fabric".
                installer.installDependency(gameDir, mcVersion, loader ?: "fabric", link)
                installed++
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                FileLogger.warn("Dependency ${link.label} not installed", e)
            }
        }
        // When nothing was installed, the input summary is returned unchanged, with no rescan.
        if (installed == 0) return summary
        // Newly installed mods can declare more dependencies, but this call resolves only and does
        // not install again.
        return resolveModpack(gameDir, freshScan(gameDir), api, mcVersion, loader)
    }

    /**
     * versionId exposes the raw id parsed from the URL only when it passes the same validator used
     * for project ids.
     */
    internal data class VersionLookup(
        val projectId: String?,
        val downloadUrl: String?,
        val rawVersionId: String?,
    ) {
        val versionId: String?
            get() = rawVersionId?.takeIf { ProjectIdValidator.isValidProjectId(it) }
    }

    /**
     * perEntryIds is aligned with the lookups list, and byId maps each version id to its fetched
     * version.
     */
    internal data class ResolvedVersions(
        val byId: Map<String, ModrinthVersion>,
        val perEntryIds: List<String?>,
    )

    internal suspend fun fetchProjectsScoped(
        lookups: List<VersionLookup>,
        api: ModrinthApi,
        mcVersion: String,
        loader: String?,
    ): ResolvedVersions = coroutineScope(ResolveModrinthVersionsJob(lookups, loader, api, mcVersion))

    /**
     * An empty list returns at once, with no request; if the 3 second timeout fires, the projects
     * collected so far are still returned.
     */
    internal suspend fun fetchProjects(projectIds: List<String>, api: ModrinthApi): Map<String, ModrinthProject> {
        if (projectIds.isEmpty()) return emptyMap()
        val projectById = ConcurrentHashMap<String, ModrinthProject>()
        withTimeoutOrNull(3_000L, ProjectBatchLoader(projectIds, api, projectById))
        return projectById
    }

    /**
     * A missing or invalid project id, or an embedded dependency, yields null; the label falls
     * back to the raw project id, and a blank description becomes null.
     */
    internal fun ModrinthVersionDependency.toDependencyLink(
        projectsById: Map<String, ModrinthProject>,
    ): ModDependencyLink? {
        val pid = projectId ?: return null
        if (!ProjectIdValidator.isValidProjectId(pid)) return null
        val kind = ModDependencyKind.fromString(dependencyType)
        if (kind == ModDependencyKind.EMBEDDED) return null
        val project = projectsById[pid]
        return ModDependencyLink(
            label = project?.title ?: pid,
            kind = kind,
            projectId = pid,
            description = project?.description?.trim()?.takeIf { it.isNotEmpty() },
            iconUrl = project?.iconUrl,
        )
    }

    /**
     * Unlike entryIndexById, this index uses raw mod ids, so matching is exact; it is rebuilt on
     * every call, which happens once per entry, and an entry without metadata yields no links.
     */
    internal fun buildDependencyLinks(
        entry: InstanceContentEntry,
        allEntries: List<InstanceContentEntry>,
        metaByRelPath: Map<String, FabricModMetadata>,
        projectsById: Map<String, ModrinthProject>,
    ): List<ModDependencyLink> {
        val meta = metaByRelPath[entry.relativePath] ?: return emptyList()
        val entryByWiringId = LinkedHashMap<String, InstanceContentEntry>()
        allEntries.forEach { candidate ->
            candidate.fabricModId?.let { entryByWiringId[it] = candidate }
            for (provided in metaByRelPath[candidate.relativePath]?.providedIds.orEmpty()) {
                entryByWiringId.putIfAbsent(provided, candidate)
            }
        }
        val links = mutableListOf<ModDependencyLink>()
        fun addLink(modId: String, kind: ModDependencyKind, requirement: String) {
            val linkedEntry = entryByWiringId[modId]
            // The title is taken from the linked entry's Modrinth title, then from the fetched
            // project, and finally from the mod id itself.
            val title = linkedEntry?.modrinth?.title
                ?: linkedEntry?.modrinth?.projectId?.let { projectsById[it]?.title }
                ?: modId
            links += ModDependencyLink(
                label = title,
                kind = kind,
                projectId = linkedEntry?.modrinth?.projectId ?: projectsById.values.find { it.slug.equals(modId, true) }?.id,
                modId = modId,
                // A blank or wildcard requirement carries no version constraint
                versionRequirement = requirement.takeIf { it.isNotBlank() && it != "*" },
                linkedRelativePath = linkedEntry?.relativePath,
                description = linkedEntry?.description ?: projectsById.values.find { it.slug.equals(modId, true) }?.description,
                iconUrl = linkedEntry?.modrinth?.iconUrl ?: projectsById.values.find { it.slug.equals(modId, true) }?.iconUrl,
            )
        }
        // Required links come before optional ones, each in metadata order.
        meta.depends.forEach { (id, req) -> addLink(id, ModDependencyKind.REQUIRED, req) }
        meta.suggests.forEach { (id, req) -> addLink(id, ModDependencyKind.OPTIONAL, req) }
        return links
    }

    /**
     * Entries in existing always win; an additional link with no key, or a key already seen, is
     * dropped, unless existing is empty, in which case additional is returned as it is.
     */
    internal fun mergeLinks(
        existing: List<ModDependencyLink>,
        additional: List<ModDependencyLink>,
    ): List<ModDependencyLink> {
        if (additional.isEmpty()) return existing
        if (existing.isEmpty()) return additional
        val seen = existing.mapNotNull { it.projectId ?: it.modId }.toMutableSet()
        val merged = existing.toMutableList()
        additional.forEach { link ->
            val key = link.projectId ?: link.modId
            if (key != null && seen.add(key)) merged.add(link)
        }
        return merged
    }

    /**
     * For example, "Fabric_API" becomes "fabric-api".
     */
    internal fun normalizeSlug(value: String): String =
        value.lowercase().replace('_', '-').replace(" ", "")

    /**
     * For example, "sodium-extra-fabric" becomes "sodium-extra", and "mod-neoforge" becomes "mod"
     * because "-forge" does not match its end.
     */
    private fun stripLoaderSuffix(value: String): String =
        value.removeSuffix("-fabric").removeSuffix("-forge").removeSuffix("-neoforge").removeSuffix("-quilt")
}
