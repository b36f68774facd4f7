/*
 * A suspendable task that asks the catalog service for Forge version details for the mcVersion
 * given at construction.
 */
package dev.dorravo.launcher.version

import kotlinx.coroutines.CoroutineScope

internal class ForgeVersionDetailsTask(
    private val service: VersionCatalogService,
    private val mcVersion: String,
) : suspend (CoroutineScope) -> List<FabricLoaderVersionInfo> {
    /**
     * Returns the service's list without changing it.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope): List<FabricLoaderVersionInfo> {
        return service.fetchForgeVersions(mcVersion)
    }
}
