package dev.dorravo.launcher

import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.diagnostics.CrashUploader
import dev.dorravo.launcher.instance.LauncherInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class LauncherServiceAaClosure(
    private val service: LauncherService,
    private val config: LauncherConfig,
    private val instances: List<LauncherInstance>,
) : suspend (CoroutineScope) -> Job {
    override suspend fun invoke(scope: CoroutineScope): Job {
        scope.launch(block = LauncherServiceAaClosure1x1(service))
        scope.launch(block = LauncherServiceAaClosure1x2(service))
        scope.launch(block = LauncherServiceAaClosure1x3(service))
        scope.launch(block = LauncherServiceAaClosure1x4(service))
        scope.launch(block = LauncherServiceAaClosure1x5(service))

        CrashUploader.uploadPending()

        scope.launch(block = LauncherServiceAaClosure1x6())
        scope.launch(block = LauncherServiceAaClosure1x7(service))
        return scope.launch { CatalogRefreshTask(config, service, instances).run() }
    }
}
