/*
 * Resolves version metadata for modpack entries. Entries that already carry a version id use it
 * directly. When a loader name is given, entries whose raw id fails the project-id check but have
 * a project id and download URL get their real id by matching the download URL, one parallel job
 * per project. One batch request then fetches metadata for every distinct id.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.modrinth.ModrinthApi
import dev.dorravo.launcher.modrinth.ProjectIdValidator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/** Resolves Modrinth version metadata for modpack entries, looking up missing version ids by download URL. */
internal class ResolveModrinthVersionsJob(
    private val versions: List<ModpackDependencyResolver.VersionLookup>,
    private val loaderName: String?,
    private val client: ModrinthApi,
    private val gameVersion: String,
) : suspend (CoroutineScope) -> ModpackDependencyResolver.ResolvedVersions {
    override suspend fun invoke(
        scope: CoroutineScope,
    ): ModpackDependencyResolver.ResolvedVersions {
        val versionIds = versions.mapNotNull { it.versionId }.distinct().toMutableList()
        val urlToRealId = mutableMapOf<String, String>()

        if (loaderName != null) {
            val pendingLookups = versions.filter { entry ->
                val raw = entry.rawVersionId
                raw != null && !ProjectIdValidator.isValidProjectId(raw) &&
                    entry.projectId != null && entry.downloadUrl != null
            }
            // This semaphore is shared by all per-project jobs, so at most six version-list
            // requests run at once.
            val semaphore = Semaphore(6)
            // Grouping by project fetches each project's version list once, however many entries
            // share it. The !! holds because the filter kept only entries with a non-null project
            // id.
            val lookupResults = pendingLookups.groupBy { it.projectId!! }
                .map { (projectId, items) ->
                    scope.async {
                        VersionFileMatchJob(semaphore, items, client, projectId, gameVersion, loaderName).run()
                    }
                }
                .awaitAll()
                .flatten()
            for ((downloadUrl, versionId) in lookupResults) {
                urlToRealId[downloadUrl] = versionId
                versionIds.add(versionId)
            }
        }

        // This list keeps the order and length of versions. An entry stays null when it has no
        // version id and its URL found no match.
        val resolvedIds = versions.map { entry ->
            entry.versionId ?: entry.downloadUrl?.let { urlToRealId[it] }
        }

        val metaMap = if (versionIds.isNotEmpty()) {
            val batch = client.getVersionsByIds(versionIds.distinct())
            batch.associateBy { it.id }
        } else {
            emptyMap()
        }

        return ModpackDependencyResolver.ResolvedVersions(metaMap, resolvedIds)
    }
}
