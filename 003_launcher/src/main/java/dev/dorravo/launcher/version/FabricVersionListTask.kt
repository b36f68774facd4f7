/*
 * A suspendable task that fetches the Fabric loader version strings for the mcVersion fixed at
 * construction.
 */
package dev.dorravo.launcher.version

import kotlinx.coroutines.CoroutineScope

internal class FabricVersionListTask(
    private val service: VersionCatalogService,
    private val mcVersion: String,
) : suspend (CoroutineScope) -> List<String> {
    /**
     * Passes the service's list through without sorting or filtering it.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope): List<String> {
        return service.listFabricLoaderVersions(mcVersion)
    }
}
