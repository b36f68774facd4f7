/*
 * Pointer input handler that calls onMaximize on a double tap or double click.
 */
package dev.dorravo.launcher.window

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Двойной тап/клик вызывает [onMaximize].
 */
internal class TitleBarDoubleTapMaximize(
    private val onMaximize: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onDoubleTap is passed, so single taps and long presses do nothing.
        detectTapGestures(
            onDoubleTap = { onMaximize() },
        )
    }
}
