/*
 * Wraps a fixed list of mod ids and a ModrinthApi client as a suspend function that hands the work
 * to ModpackDependencyResolver.fetchProjects.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.modrinth.ModrinthApi
import dev.dorravo.launcher.modrinth.ModrinthProject
import kotlinx.coroutines.CoroutineScope

class FetchModrinthProjects(
    private val modIds: List<String>,
    private val api: ModrinthApi,
) : suspend (CoroutineScope) -> Map<String, ModrinthProject> {
    override suspend fun invoke(scope: CoroutineScope): Map<String, ModrinthProject> =
        ModpackDependencyResolver.fetchProjects(modIds, api)
}
