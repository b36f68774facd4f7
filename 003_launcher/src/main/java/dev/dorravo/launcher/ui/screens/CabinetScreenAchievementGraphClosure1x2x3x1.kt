package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.Job

internal class CabinetScreenAchievementGraphClosure1x2x3x1(
    private val moveJob: MutableState<Job?>,
    private val panX: MutableFloatState,
    private val panY: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, amount ->
            change.consume()
            moveJob.value?.cancel()
            panX.floatValue += amount.x / density
            panY.floatValue += amount.y / density
        }
    }
}
