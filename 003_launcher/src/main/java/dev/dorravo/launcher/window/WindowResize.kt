/*
 * Lays an invisible frame of drag zones over a Compose Desktop window so the user can resize it
 * from its edges and corners. Each zone shows the matching AWT resize cursor and turns drags into
 * whole-pixel deltas. Those deltas are posted to the Swing event thread and passed to one of eight
 * resize functions. The functions clamp the size to a 1024 by 600 minimum; for the left and top
 * sides they also move the window so the opposite edge stays put. After each resize the bounds go
 * to WindowAnimations unless it reports the window as maximized.
 */
package dev.dorravo.launcher.window

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.zIndex
import java.awt.Cursor

/**
 * Thickness of each edge strip; corner squares are twice this on each side.
 */
private val GRIP = 8.dp

/**
 * Floor for the window width that every resize function applies through coerceAtLeast; the height
 * floor below works the same way.
 */
private fun getMinWidth(): Int = 1024

private fun getMinHeight(): Int = 600

@Composable
fun WindowScope.WindowResizeOverlay() {
    val window = this.window

    // zIndex lifts this full-size Box above its siblings so the strips get pointer events before
    // the content under them; the middle of the Box has no pointer handler.
    Box(modifier = Modifier.fillMaxSize().zIndex(10f)) {
        // ── Esquinas ──────────────────────────────────────────────
        ResizeEdge(
            modifier = Modifier.align(Alignment.TopStart).width(GRIP * 2).height(GRIP * 2),
            window = window,
            cursorType = Cursor.NW_RESIZE_CURSOR,
            onDrag = { dx, dy -> resizeTopLeft(window, dx, dy) }
        )
        ResizeEdge(
            modifier = Modifier.align(Alignment.TopEnd).width(GRIP * 2).height(GRIP * 2),
            window = window,
            cursorType = Cursor.NE_RESIZE_CURSOR,
            onDrag = { dx, dy -> resizeTopRight(window, dx, dy) }
        )
        ResizeEdge(
            modifier = Modifier.align(Alignment.BottomStart).width(GRIP * 2).height(GRIP * 2),
            window = window,
            cursorType = Cursor.SW_RESIZE_CURSOR,
            onDrag = { dx, dy -> resizeBottomLeft(window, dx, dy) }
        )
        ResizeEdge(
            modifier = Modifier.align(Alignment.BottomEnd).width(GRIP * 2).height(GRIP * 2),
            window = window,
            cursorType = Cursor.SE_RESIZE_CURSOR,
            onDrag = { dx, dy -> resizeBottomRight(window, dx, dy) }
        )

        // ── Bordes ────────────────────────────────────────────────
        ResizeEdge(
            modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().height(GRIP),
            window = window,
            cursorType = Cursor.N_RESIZE_CURSOR,
            onDrag = { _, dy -> resizeTop(window, dy) }
        )
        ResizeEdge(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(GRIP),
            window = window,
            cursorType = Cursor.S_RESIZE_CURSOR,
            onDrag = { _, dy -> resizeBottom(window, dy) }
        )
        // Side edges use only dx and top and bottom edges use only dy, so a diagonal drag on a
        // strip moves just one side.
        ResizeEdge(
            modifier = Modifier.align(Alignment.CenterStart).width(GRIP).fillMaxHeight(),
            window = window,
            cursorType = Cursor.W_RESIZE_CURSOR,
            onDrag = { dx, _ -> resizeLeft(window, dx) }
        )
        ResizeEdge(
            modifier = Modifier.align(Alignment.CenterEnd).width(GRIP).fillMaxHeight(),
            window = window,
            cursorType = Cursor.E_RESIZE_CURSOR,
            onDrag = { dx, _ -> resizeRight(window, dx) }
        )
    }
}

@Composable
private fun ResizeEdge(
    modifier: Modifier,
    window: java.awt.Window,
    cursorType: Int,
    onDrag: (deltaX: Int, deltaY: Int) -> Unit
) {
    val cursor = Cursor.getPredefinedCursor(cursorType)
    // The hover icon wraps the AWT cursor, so it shows as soon as the pointer is over the zone,
    // before any drag starts.
    val cursorModifier = modifier.pointerHoverIcon(PointerIcon(cursor))

    // Keying pointerInput on window restarts the gesture detector if a different window is passed
    // in.
    Box(
        modifier = cursorModifier.pointerInput(window) {
            // Each change is consumed so parent pointer handlers do not also react to the drag.
            detectDragGestures { change, dragAmount ->
                change.consume()
                // Fractions are truncated toward zero, so a step under one pixel on both axes
                // becomes 0,0 and the check below skips it.
                val dx = dragAmount.x.toInt()
                val dy = dragAmount.y.toInt()
                if (dx != 0 || dy != 0) {
                    // The resize runs later on the Swing event dispatch thread, where AWT window
                    // geometry is changed; each step becomes its own queued task, run in order.
                    javax.swing.SwingUtilities.invokeLater { onDrag(dx, dy) }
                }
            }
        }
    )
}

// ── Resize functions ────────────────────────────────────────────────────────

private fun resizeRight(window: java.awt.Window, dx: Int) {
    // Growth to the right or bottom changes only the size, because the window's location marks its
    // top-left corner and stays fixed.
    window.setSize((window.width + dx).coerceAtLeast(getMinWidth()), window.height)
    rememberNormalBounds(window)
}

private fun resizeBottom(window: java.awt.Window, dy: Int) {
    window.setSize(window.width, (window.height + dy).coerceAtLeast(getMinHeight()))
    rememberNormalBounds(window)
}

/**
 * Example: width 1100 and dx -20 give 1120 and ddx -20, so x moves left 20. With dx 100 the width
 * would be 1000, which clamps to 1024, so ddx is 76 and x moves right 76, keeping the right edge
 * where it was.
 */
private fun resizeLeft(window: java.awt.Window, dx: Int) {
    val oldWidth = window.width
    val newWidth = (oldWidth - dx).coerceAtLeast(getMinWidth())
    val ddx = oldWidth - newWidth
    // ddx comes from the clamped width, so once the minimum is reached further inward drags leave
    // x unchanged.
    window.setSize(newWidth, window.height)
    window.setLocation(window.x + ddx, window.y)
    rememberNormalBounds(window)
}

/**
 * Same as resizeLeft on the vertical axis: y moves by exactly the height lost or gained, keeping
 * the bottom edge fixed.
 */
private fun resizeTop(window: java.awt.Window, dy: Int) {
    val oldHeight = window.height
    val newHeight = (oldHeight - dy).coerceAtLeast(getMinHeight())
    val ddy = oldHeight - newHeight
    window.setSize(window.width, newHeight)
    window.setLocation(window.x, window.y + ddy)
    rememberNormalBounds(window)
}

private fun resizeBottomRight(window: java.awt.Window, dx: Int, dy: Int) {
    window.setSize(
        (window.width + dx).coerceAtLeast(getMinWidth()),
        (window.height + dy).coerceAtLeast(getMinHeight())
    )
    rememberNormalBounds(window)
}

/**
 * Only the width needs a location shift here, because the height grows downward from a fixed top.
 */
private fun resizeBottomLeft(window: java.awt.Window, dx: Int, dy: Int) {
    val oldWidth = window.width
    val newWidth = (oldWidth - dx).coerceAtLeast(getMinWidth())
    val ddx = oldWidth - newWidth
    val newHeight = (window.height + dy).coerceAtLeast(getMinHeight())
    window.setSize(newWidth, newHeight)
    window.setLocation(window.x + ddx, window.y)
    rememberNormalBounds(window)
}

/**
 * Mirrors the bottom-left corner: the height changes from the top, so y shifts by ddy, while the
 * width grows rightward from a fixed x.
 */
private fun resizeTopRight(window: java.awt.Window, dx: Int, dy: Int) {
    val oldHeight = window.height
    val newHeight = (oldHeight - dy).coerceAtLeast(getMinHeight())
    val ddy = oldHeight - newHeight
    val newWidth = (window.width + dx).coerceAtLeast(getMinWidth())
    window.setSize(newWidth, newHeight)
    window.setLocation(window.x, window.y + ddy)
    rememberNormalBounds(window)
}

/**
 * Each axis is clamped on its own, so at minimum width a diagonal drag can still move the top
 * edge.
 */
private fun resizeTopLeft(window: java.awt.Window, dx: Int, dy: Int) {
    val oldWidth = window.width
    val oldHeight = window.height
    val newWidth = (oldWidth - dx).coerceAtLeast(getMinWidth())
    val newHeight = (oldHeight - dy).coerceAtLeast(getMinHeight())
    val ddx = oldWidth - newWidth
    val ddy = oldHeight - newHeight
    window.setSize(newWidth, newHeight)
    window.setLocation(window.x + ddx, window.y + ddy)
    rememberNormalBounds(window)
}

// ── Helpers ──────────────────────────────────────────────────────────────────

/** Re-captures bounds only if not currently maximized. */
private fun rememberNormalBounds(window: java.awt.Window) {
    // While maximized the stored bounds are left alone, so a resize then does not overwrite them.
    if (!WindowAnimations.isMaximized()) {
        WindowAnimations.updateNormalBounds(window)
    }
}

/** WindowScope extension – reads the maximized state from WindowAnimations. */
fun WindowScope.isMaximized(): Boolean = WindowAnimations.isMaximized()

/** Currently does nothing. */
fun WindowScope.toggleMaximize() {
}
