/*
 * Wraps reloadCatalog as a suspend (Boolean) -> Unit object that captures the service, instance
 * list state and error flag, so callers pass only the force flag.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.instance.LauncherInstance

private class PacksScreenPacksScreenClosure3x10x1(
    private val service: LauncherService,
    private val instances: State<List<LauncherInstance>>,
    private val catalogError: MutableState<Boolean>,
) : suspend (Boolean) -> Unit {
    override suspend operator fun invoke(force: Boolean) {
        reloadCatalog(service, instances, catalogError, force)
    }
}
