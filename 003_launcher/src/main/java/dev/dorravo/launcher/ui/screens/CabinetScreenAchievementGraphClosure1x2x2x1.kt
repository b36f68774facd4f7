package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import dev.dorravo.launcher.profile.CabinetNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class CabinetScreenAchievementGraphClosure1x2x2x1(
    private val nodes: List<CabinetNode>,
    private val centered: MutableState<Boolean>,
    private val selectedId: String?,
    private val minX: Float,
    private val minY: Float,
    private val viewportWidth: MutableFloatState,
    private val zoom: MutableFloatState,
    private val viewportHeight: MutableFloatState,
    private val reduceMotion: Boolean,
    private val scope: CoroutineScope,
    private val moveJob: MutableState<Job?>,
    private val panX: MutableFloatState,
    private val panY: MutableFloatState,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(effectScope: CoroutineScope) {
        if (centered.value) {
            nodes.firstOrNull { it.id == selectedId }
                ?.let { achievementGraphCenterOn(minX, minY, viewportWidth, zoom, viewportHeight, reduceMotion, scope, moveJob, panX, panY, it) }
        }
    }
}
