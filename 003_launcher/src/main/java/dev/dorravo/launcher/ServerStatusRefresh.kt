/*
 * Wraps the service's server-status refresh as a suspend function value that is invoked with a
 * CoroutineScope.
 */
package dev.dorravo.launcher

import kotlinx.coroutines.CoroutineScope

// Quiet (best-effort) refresh; failures are swallowed.
internal class ServerStatusRefresh(private val service: LauncherService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { service.refreshServerStatus() }
    }
}
