/*
 * Adapts the package-level reloadCatalog function into a suspend (Boolean) -> Unit value by
 * capturing the service, instance list state and error flag, so it can be passed wherever only
 * openOnLatest is supplied.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.instance.LauncherInstance

/**
 * The [reloadCatalog] callback bound to the screen's service and state.
 */
internal class CatalogReload(
    private val service: LauncherService,
    private val instances: State<List<LauncherInstance>>,
    private val catalogError: MutableState<Boolean>
) : suspend (Boolean) -> Unit {
    override suspend fun invoke(openOnLatest: Boolean) {
        // Forwards every argument unchanged and adds no error handling of its own.
        reloadCatalog(service, instances, catalogError, openOnLatest)
    }
}
