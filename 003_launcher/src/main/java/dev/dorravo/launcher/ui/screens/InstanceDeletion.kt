package dev.dorravo.launcher.ui.screens

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.instance.LauncherInstance
import kotlinx.coroutines.CoroutineScope

/**
 * Delete an installed instance. Clears the selection if it was the deleted one;
 * failures are reported to the service.
 */
internal class InstanceDeletion(
    private val service: LauncherService,
    private val target: LauncherInstance,
    private val selectedInstanceId: String?,
    private val onSelectInstance: (String?) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Every failure is reported; there is no expected-error filter here.
        runCatching { service.deleteInstance(target.id) }
            .onSuccess { if (selectedInstanceId == target.id) onSelectInstance(null) }
            .onFailure { service.reportError("Delete instance", it) }
    }
}
