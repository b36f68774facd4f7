package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.instance.ContentSummary
import dev.dorravo.launcher.instance.LauncherInstance
import kotlinx.coroutines.CoroutineScope

internal class PackDetailScreenPackDetailScreenClosure5x5x2x1x1(
    private val service: LauncherService,
    private val instance: LauncherInstance,
    private val summary: MutableState<ContentSummary?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        summary.value = service.scanInstanceContent(instance)
    }
}
