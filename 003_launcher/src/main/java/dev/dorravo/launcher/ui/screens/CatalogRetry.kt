package dev.dorravo.launcher.ui.screens

import kotlinx.coroutines.CoroutineScope

/**
 * Reloads the catalog with the flag set.
 */
internal class CatalogRetry(
    private val reloadCatalog: suspend (openOnLatest: Boolean) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The same reload as CatalogRefresh, without setting the refreshing flag.
        reloadCatalog(true)
    }
}
