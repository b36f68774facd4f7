package dev.dorravo.launcher.ui.screens

import kotlinx.coroutines.CoroutineScope

/**
 * Marks the catalog as refreshing while it is reloaded with the flag set.
 */
internal class CatalogRefresh(
    private val onCatalogRefreshing: (Boolean) -> Unit,
    private val reloadCatalog: suspend (openOnLatest: Boolean) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onCatalogRefreshing(true)
        // The reload is awaited before the flag is cleared.
        reloadCatalog(true)
        onCatalogRefreshing(false)
    }
}
