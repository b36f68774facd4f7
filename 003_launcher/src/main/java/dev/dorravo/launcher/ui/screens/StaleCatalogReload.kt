package dev.dorravo.launcher.ui.screens

import kotlinx.coroutines.CoroutineScope

/**
 * Reloads the catalog with the flag cleared.
 */
internal class StaleCatalogReload(
    private val reloadCatalog: suspend (openOnLatest: Boolean) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This always calls reloadCatalog with openOnLatest set to false.
        reloadCatalog(false)
    }
}
