/*
 * Effect body that records the measured viewport size and then centers the achievement graph on
 * the selected node, falling back to the first node when no id matches.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import dev.dorravo.launcher.profile.CabinetNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class CabinetScreenAchievementGraphClosure1x2x1x1(
    private val width: Float,
    private val height: Float,
    private val nodes: List<CabinetNode>,
    private val viewportWidth: MutableFloatState,
    private val viewportHeight: MutableFloatState,
    private val selectedId: String,
    private val minX: Float,
    private val minY: Float,
    private val zoom: MutableFloatState,
    private val reduceMotion: Boolean,
    private val scope: CoroutineScope,
    private val moveJob: MutableState<Job?>,
    private val panX: MutableFloatState,
    private val panY: MutableFloatState
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(effectScope: CoroutineScope) {
        // Written before centering because achievementGraphCenterOn receives these same states.
        viewportWidth.floatValue = width
        viewportHeight.floatValue = height
        // With an empty node list selected is null, and that null is passed on as is.
        val selected = nodes.find { it.id == selectedId } ?: nodes.firstOrNull()
        achievementGraphCenterOn(minX, minY, viewportWidth, zoom, viewportHeight, reduceMotion, scope, moveJob, panX, panY, selected)
    }
}
