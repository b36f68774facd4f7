/*
 * Launches background startup refreshes in the given scope, uploads pending crash reports inline,
 * then launches the remaining jobs and returns the catalog refresh job.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.diagnostics.CrashUploader
import dev.dorravo.launcher.instance.LauncherInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class BackgroundInitTasks(
    private val service: LauncherService,
    private val config: LauncherConfig,
    private val instances: List<LauncherInstance>,
) : suspend (CoroutineScope) -> Job {
    override suspend fun invoke(scope: CoroutineScope): Job {
        scope.launch(block = SystemProfileAndJavaRefresh(service))
        scope.launch(block = ServerStatusRefresh(service))
        scope.launch(block = NewsRefresh(service))
        scope.launch(block = PromoRefresh(service))
        scope.launch(block = LauncherUpdateRefresh(service))

        // Called inline, so the last three launches wait for this call to return.
        CrashUploader.uploadPending()

        scope.launch(block = InstallChannelMarkerWriter())
        scope.launch(block = PlayerProfileRefresh(service))
        // Joining the returned job waits only for the catalog refresh, not the other launches.
        return scope.launch { CatalogRefreshTask(config, service, instances).run() }
    }
}
