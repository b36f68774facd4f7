package dev.dorravo.launcher.ui.screens

import dev.dorravo.launcher.LauncherService

import kotlinx.coroutines.CoroutineScope

internal class ModrinthPacksCatalogModrinthPacksCatalogClosure4x1x4x1x1(
    private val service: LauncherService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.refreshModrinthPackUpdates()
    }
}
