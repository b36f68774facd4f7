package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class CabinetScreenAchievementGraphClosure1x2x7x1(
    private val worldW: Float,
    private val worldH: Float,
    private val width: Float,
    private val height: Float,
    private val zoom: MutableFloatState,
    private val reduceMotion: Boolean,
    private val scope: CoroutineScope,
    private val moveJob: MutableState<Job?>,
    private val panX: MutableFloatState,
    private val panY: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { offset ->
            achievementGraphAnimateCamera(
                reduceMotion = reduceMotion,
                scope = scope,
                zoom = zoom,
                moveJob = moveJob,
                panX = panX,
                panY = panY,
                tx = width / 2f - offset.x / size.width.toFloat() * worldW * zoom.floatValue,
                ty = height / 2f - offset.y / size.height.toFloat() * worldH * zoom.floatValue,
            )
        }
    }
}
