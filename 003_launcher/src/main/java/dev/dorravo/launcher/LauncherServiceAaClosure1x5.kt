package dev.dorravo.launcher

import kotlinx.coroutines.CoroutineScope

internal class LauncherServiceAaClosure1x5(private val service: LauncherService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Report a failed self-update before refreshLauncherUpdate re-checks.
        runCatching { service.reportFailedLauncherUpdate() }
        runCatching { service.refreshLauncherUpdate() }
    }
}
