/*
 * Handles taps on a view that spans the whole graph world. The tap position is scaled from the
 * view's pixel size to world coordinates. achievementGraphMoveTo then receives the pan that puts
 * that world point at the middle of a width by height area at the current zoom.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class CabinetScreenAchievementGraphClosure1x2x6x1(
    private val worldW: Float,
    private val worldH: Float,
    private val width: Float,
    private val height: Float,
    private val zoom: MutableFloatState,
    private val reduceMotion: Boolean,
    private val coroutineScope: CoroutineScope,
    private val moveJob: MutableState<Job?>,
    private val panX: MutableFloatState,
    private val panY: MutableFloatState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Example: size.width 200, worldW 1000 and a tap at x 50 give worldX 250; with width 400
        // and zoom 1.5 the target panX is 200 - 375 = -175.
        detectTapGestures(
            onTap = {
                // Map the tap from view pixels to world coordinates, then center on that point.
                val worldX = it.x / size.width * worldW
                val worldY = it.y / size.height * worldH
                achievementGraphMoveTo(
                    reduceMotion,
                    coroutineScope,
                    zoom,
                    moveJob,
                    panX,
                    panY,
                    width / 2f - worldX * zoom.floatValue,
                    height / 2f - worldY * zoom.floatValue
                )
            }
        )
    }
}
