/*
 * Installs a remote modpack or re-resolves an existing instance, optionally updates its content,
 * scans it and hands the summary to an optional callback on the main dispatcher.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.instance.InstanceContentSummary
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.update.RemoteModpack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InstallAndScanTask(
    private val modpack: RemoteModpack?,
    private val service: LauncherService,
    private val instance: LauncherInstance,
    private val updateContent: Boolean,
    private val callback: ((InstanceContentSummary) -> Unit)?,
) {
    suspend fun run() {
        val target = if (modpack != null) {
            service.installRemotePack(modpack)
        } else {
            // Uses the manager's current copy by id, else the passed instance.
            service.instanceManager.findInstance(instance.id) ?: instance
        }
        if (updateContent) service.updateAllInstanceContent(target)
        val summary = service.scanInstanceContent(target)
        callback?.let { callbackFn ->
            withContext(Dispatchers.Main.immediate) {
                SummaryCallbackTaskMain(callbackFn, summary).run()
            }
        }
    }
}
