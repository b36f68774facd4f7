package dev.dorravo.launcher.window

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.window.WindowScope
import java.awt.MouseInfo

/**
 * Window drag modifier for undecorated windows.
 *
 * The drag anchor returned by [WindowAnimations.beginDrag] is kept while the gesture runs and
 * every move passes the absolute screen-space cursor position to [WindowAnimations.dragMove],
 * which returns the anchor to use for the next move.
 */
@Composable
fun WindowScope.windowDragModifier(): Modifier {
    val awtWindow = window
    val dragAnchorState = remember(awtWindow) { mutableStateOf<Pair<Int, Int>?>(null) }
    // Keyed on the window so gesture detection restarts when the window changes.
    return Modifier.pointerInput(awtWindow) {
        detectDragGestures(
            onDragStart = {
                val cursor = MouseInfo.getPointerInfo().location
                dragAnchorState.value = WindowAnimations.beginDrag(
                    window = awtWindow,
                    mouseX = cursor.x,
                    mouseY = cursor.y
                )
            },
            onDragEnd = {
                val cursor = MouseInfo.getPointerInfo().location
                WindowAnimations.endDrag(
                    window = awtWindow,
                    mouseX = cursor.x,
                    mouseY = cursor.y
                )
                dragAnchorState.value = null
            },
            onDragCancel = {
                dragAnchorState.value = null
            }
        ) { change, _ ->
            change.consume()
            // Moves that arrive without an anchor, such as after a cancel, are ignored.
            val anchor = dragAnchorState.value ?: return@detectDragGestures
            // Pointer positions in change are local to the moving window, so the absolute screen
            // cursor is read instead.
            val cursor = MouseInfo.getPointerInfo().location
            // The returned anchor replaces the old one for the next move.
            dragAnchorState.value = WindowAnimations.dragMove(
                window = awtWindow,
                mouseX = cursor.x,
                mouseY = cursor.y,
                anchor = anchor
            )
        }
    }
}
