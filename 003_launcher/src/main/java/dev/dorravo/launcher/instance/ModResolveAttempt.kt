/*
 * Runs one scoped project fetch for a set of version lookups, as a suspend function of a coroutine
 * scope. Any thrown exception is turned into a null result.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.modrinth.ModrinthApi
import kotlinx.coroutines.CoroutineScope

internal class ModResolveAttempt(
    private val lookups: List<ModpackDependencyResolver.VersionLookup>,
    private val modrinthApi: ModrinthApi,
    private val gameVersion: String,
    private val loader: String?,
) : suspend (CoroutineScope) -> ModpackDependencyResolver.ResolvedVersions? {
    override suspend fun invoke(scope: CoroutineScope): ModpackDependencyResolver.ResolvedVersions? = runCatching {
        ModpackDependencyResolver.fetchProjectsScoped(lookups, modrinthApi, gameVersion, loader)
    }.getOrNull()
}
