/*
 * Runs an optional remote pack install, then an optional content update, then a content scan for
 * one instance. The steps run in that fixed order, so the scan sees whatever the earlier steps
 * changed.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.instance.InstanceList
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.update.RemoteModpack

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InstallAndScanLambda(
    private val modpack: RemoteModpack?,
    private val service: LauncherService,
    private val updateContent: Boolean,
    private val instance: LauncherInstance,
    private val callback: ((InstanceList) -> Unit)?,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        if (modpack != null) {
            service.installRemotePack(modpack)
        }
        if (updateContent) {
            service.updateAllInstanceContent(instance)
        }
        val content = service.scanInstanceContent(instance)
        callback?.let { callbackNonNull ->
            withContext(Dispatchers.Main.immediate) {
                callbackNonNull(content)
            }
        }
    }
}
