/*
 * Refreshes the player profile only when server-authenticated. Refresh failures are swallowed, but
 * errors from the authentication check propagate.
 */
package dev.dorravo.launcher

import kotlinx.coroutines.CoroutineScope

internal class PlayerProfileRefresh(private val service: LauncherService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (service.isServerAuthenticated()) {
            runCatching { service.refreshPlayerProfile() }
        }
    }
}
