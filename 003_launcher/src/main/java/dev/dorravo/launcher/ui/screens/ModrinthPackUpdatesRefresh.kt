/*
 * Wraps LauncherService.refreshModrinthPackUpdates as a suspend action taking a CoroutineScope,
 * for callers that expect that shape.
 */
package dev.dorravo.launcher.ui.screens

import dev.dorravo.launcher.LauncherService

import kotlinx.coroutines.CoroutineScope

internal class ModrinthPackUpdatesRefresh(
    private val service: LauncherService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.refreshModrinthPackUpdates()
    }
}
