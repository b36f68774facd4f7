/*
 * For one project, this holds a permit from the shared semaphore while fetching its versions for
 * the game version and loader. It pairs each entry's download URL with the id of the first version
 * that lists a file at exactly that URL.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.modrinth.ModrinthApi
import dev.dorravo.launcher.modrinth.ProjectIdValidator
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Matches Modrinth version files by download URL for a single project. */
internal class VersionFileMatchJob(
    private val semaphore: Semaphore,
    private val entries: List<ModpackDependencyResolver.VersionLookup>,
    private val client: ModrinthApi,
    private val projectId: String,
    private val gameVersion: String,
    private val loaderName: String,
) {
    suspend fun run(): List<Pair<String, String>> = semaphore.withPermit {
        // A failed request becomes an empty list, so this project's entries get no match instead
        // of failing the whole resolution.
        val versions = runCatching {
            client.getVersionDetails(projectId, gameVersion, loaderName)
        }.getOrDefault(emptyList())
        entries.mapNotNull { entry ->
            val dlUrl = entry.downloadUrl ?: return@mapNotNull null
            val match = versions.firstOrNull { it.files.any { file -> file.url == dlUrl } }
            val realId = match?.id?.takeIf { ProjectIdValidator.isValidProjectId(it) }
            realId?.let { dlUrl to it }
        }
    }
}
