/*
 * Fetches Modrinth projects for a fixed list of ids, as a suspend function of a coroutine scope.
 * The scope is unused and failures are not caught.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.modrinth.ModrinthApi
import dev.dorravo.launcher.modrinth.ModrinthProject
import kotlinx.coroutines.CoroutineScope

class ProjectListLoader(
    private val modrinthApi: ModrinthApi,
    private val projectIds: List<String>,
) : suspend (CoroutineScope) -> List<ModrinthProject> {
    override suspend fun invoke(scope: CoroutineScope): List<ModrinthProject> = modrinthApi.getProjects(projectIds)
}
