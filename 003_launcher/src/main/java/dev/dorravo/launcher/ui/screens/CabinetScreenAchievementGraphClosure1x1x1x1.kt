package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import kotlinx.coroutines.Job

internal class CabinetScreenAchievementGraphClosure1x1x1x1(
    private val moveJob: MutableState<Job?>,
    private val zoom: MutableFloatState,
    private val panX: MutableFloatState,
    private val panY: MutableFloatState,
) : suspend AwaitPointerEventScope.() -> Unit {
    // AwaitPointerEventScope only allows suspending on its own receiver, so the loop lives in a receiver lambda
    private val body: suspend AwaitPointerEventScope.() -> Unit = {
        while (true) {
            val event = awaitPointerEvent()
            val scroll = event.type == PointerEventType.Scroll
            if (scroll) {
                val change = event.changes.firstOrNull() ?: continue
                val factor = if (change.scrollDelta.y < 0f) 1.12f else 0.89285713f
                moveJob.value?.cancel()
                val newScale = (zoom.floatValue * factor).coerceIn(0.72f, 2.0f)
                // Keep the point under the cursor fixed while zooming
                val focusX = change.position.x / density
                val focusY = change.position.y / density
                panX.floatValue = focusX - (focusX - panX.floatValue) * newScale / zoom.floatValue
                panY.floatValue = focusY - (focusY - panY.floatValue) * newScale / zoom.floatValue
                zoom.floatValue = newScale
                change.consume()
            }
        }
    }

    override suspend fun invoke(p1: AwaitPointerEventScope) {
        body.invoke(p1)
    }
}
