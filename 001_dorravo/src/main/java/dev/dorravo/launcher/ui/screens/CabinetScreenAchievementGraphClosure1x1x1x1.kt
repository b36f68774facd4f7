/*
 * Handles mouse-wheel scrolling on the achievement graph. Each scroll event scales zoom by a fixed
 * step, clamped to 0.72 to 2. It shifts pan so the content under the cursor stays put, then
 * consumes the change.
 */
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
    private val panY: MutableFloatState
) : suspend AwaitPointerEventScope.() -> Unit {
    override suspend fun invoke(scope: AwaitPointerEventScope) {
        while (true) {
            val event = scope.awaitPointerEvent()
            if (event.type == PointerEventType.Scroll) {
                val change = event.changes.firstOrNull() ?: continue
                // Scrolling up (negative y) zooms in by 1.12; otherwise the factor is 1/1.12, so
                // one step in and one step out cancel unless the clamp cut in.
                val wheelZoom = if (change.scrollDelta.y < 0f) 1.12f else 0.89285713f
                moveJob.value?.cancel()
                val nextZoom = (zoom.floatValue * wheelZoom).coerceIn(0.72f, 2f)
                // Keep the point under the cursor fixed while zooming.
                val focusX = change.position.x / scope.density
                val focusY = change.position.y / scope.density
                // Example: zoom 1 to 1.12, focusX 100, panX 0 gives panX = 100 - 100 × 1.12 = -12,
                // and (100 + 12) / 1.12 is still 100.
                panX.floatValue = focusX - (focusX - panX.floatValue) * nextZoom / zoom.floatValue
                panY.floatValue = focusY - (focusY - panY.floatValue) * nextZoom / zoom.floatValue
                zoom.floatValue = nextZoom
                change.consume()
            }
        }
    }
}
