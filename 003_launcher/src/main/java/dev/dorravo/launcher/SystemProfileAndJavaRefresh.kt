package dev.dorravo.launcher

import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.system.SystemProfileCache
import kotlinx.coroutines.CoroutineScope

// Best-effort system profile probe followed by Java discovery; a failed probe
// is only logged.
internal class SystemProfileAndJavaRefresh(private val service: LauncherService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { SystemProfileCache.resolveProfile() }
            .onFailure { FileLogger.warn("System profile probe failed", it) }
        // Runs whether or not the probe succeeded. It is outside runCatching, so its exceptions
        // propagate.
        service.refreshJavaDiscoveryCache()
    }
}
