/*
 * Marks which content entries of an instance have a newer Modrinth version for its game version
 * and loader. It reads the instance's mrpack manifest and keys its files by normalized path. It
 * then resolves a project id for each summary entry and looks up the latest version of each
 * distinct project concurrently. A second pass compares each entry's current version id with that
 * result, fills in a missing version id and records the normalized index path.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.loader.LoaderType
import dev.dorravo.launcher.modrinth.ModrinthApi
import dev.dorravo.launcher.modrinth.ProjectIdValidator
import dev.dorravo.launcher.mrpack.MrpackFile
import dev.dorravo.launcher.mrpack.MrpackManager
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.nio.file.Path

object ModpackUpdateChecker {

    suspend fun checkUpdates(
        instanceDir: Path,
        minecraftVersion: String,
        loaderType: LoaderType,
        summary: InstanceContentSummary,
        modrinthApi: ModrinthApi
    ): InstanceContentSummary {
        val indexJson = MrpackManager.readManifest(instanceDir) ?: return summary
        val manifestPathMap = indexJson.files.associateBy {
            MrpackManager.normalizePath(it.path)
        }

        // A blank version falls back to the manifest's minecraft dependency, then to its
        // versionId.
        val gameVersion = minecraftVersion.ifBlank {
            indexJson.dependencies["minecraft"] ?: indexJson.versionId
        }
        val loaderId = loaderType.modrinthLoaderId() ?: return summary

        val uniqueProjectIds = summary.entries
            .mapNotNull { entry ->
                val normalized = DisabledFiles.stripDisabledFromPath(MrpackManager.normalizePath(entry.relativePath))
                val manifestEntry = manifestPathMap[normalized]
                // An invalid stored project id falls back to the id taken from the manifest
                // entry's first download URL.
                entry.modrinth?.projectId
                    ?.takeIf { ProjectIdValidator.isValidProjectId(it) }
                    ?: manifestEntry?.downloads?.firstOrNull()?.let { MrpackManager.extractProjectId(it) }
            }
            .distinct()

        // Failed or empty lookups are dropped, so a project missing from this map never counts as
        // updatable.
        val latestVersionCache: Map<String, String?> = coroutineScope {
            if (uniqueProjectIds.isEmpty()) return@coroutineScope emptyMap()
            // At most 8 concurrent version lookups
            val semaphore = Semaphore(8)
            uniqueProjectIds.map { projectId ->
                async {
                    semaphore.withPermit {
                        val versionId = runCatching {
                            modrinthApi.getVersionDetail(projectId, gameVersion, loaderId)?.id
                        }.getOrNull()
                        versionId?.let { projectId to it }
                    }
                }
            }.awaitAll().filterNotNull().toMap()
        }

        val updatedEntries = summary.entries.map { entry ->
            val normalized = DisabledFiles.stripDisabledFromPath(MrpackManager.normalizePath(entry.relativePath))
            val manifestEntry = manifestPathMap[normalized]

            // Unlike the lookup pass, this id is not validated, so an invalid stored id finds no
            // cached version and the entry reports no update.
            val effectiveProjectId = entry.modrinth?.projectId
                ?: manifestEntry?.downloads?.firstOrNull()?.let { MrpackManager.extractProjectId(it) }

            val effectiveVersionId = entry.modrinth?.versionId
                ?.takeIf { ProjectIdValidator.isValidProjectId(it) }
                ?: manifestEntry?.downloads?.firstOrNull()
                    ?.let { MrpackManager.extractVersionId(it) }
                    ?.takeIf { ProjectIdValidator.isValidProjectId(it) }

            val latestVersionId = effectiveProjectId?.let { latestVersionCache[it] }
            // For example, a current id "abc" against a latest id "ABC" is no update, because the
            // comparison ignores case.
            val updateAvailable = effectiveProjectId != null
                && effectiveVersionId != null
                && latestVersionId != null
                && !effectiveVersionId.equals(latestVersionId, ignoreCase = true)

            // An entry without Modrinth metadata stays null; a valid existing version id is kept,
            // otherwise the derived one is stored.
            val updatedMeta = entry.modrinth?.let {
                val existingVersionId = it.versionId
                val resolvedVersionId = existingVersionId.takeIf { existingVersionId ->
                    existingVersionId != null && ProjectIdValidator.isValidProjectId(existingVersionId)
                } ?: effectiveVersionId
                if (resolvedVersionId != null) it.withVersionId(resolvedVersionId) else it
            } ?: entry.modrinth

            entry.copy(
                modrinth = updatedMeta,
                updateAvailable = updateAvailable,
                indexRelativePath = normalized
            )
        }

        return InstanceContentSummary.of(updatedEntries)
    }
}
