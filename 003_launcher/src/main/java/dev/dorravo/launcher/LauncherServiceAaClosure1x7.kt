package dev.dorravo.launcher

import kotlinx.coroutines.CoroutineScope

internal class LauncherServiceAaClosure1x7(private val service: LauncherService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (service.isServerAuthenticated()) {
            runCatching { service.refreshPlayerProfile() }
        }
    }
}
