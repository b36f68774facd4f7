package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.instance.ContentSummary
import dev.dorravo.launcher.instance.LauncherInstance

import kotlinx.coroutines.CoroutineScope

internal class PackDetailScreenPackDetailScreenClosure5x9x1x1(
    private val service: LauncherService,
    private val liveInstance: LauncherInstance,
    private val summaryDelegate: MutableState<ContentSummary>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Prefer the current copy of the instance from the service, falling back to the captured one
        val current = service.instances.value.firstOrNull { it.id == liveInstance.id } ?: liveInstance
        summaryDelegate.value = service.scanInstanceContent(current)
    }
}
