/*
 * Runs the launcher self-update step. Each service call is wrapped separately, so a failed report
 * still lets the re-check run.
 */
package dev.dorravo.launcher

import kotlinx.coroutines.CoroutineScope

internal class LauncherUpdateRefresh(private val service: LauncherService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Report a failed self-update before refreshLauncherUpdate re-checks.
        runCatching { service.reportFailedLauncherUpdate() }
        runCatching { service.refreshLauncherUpdate() }
    }
}
