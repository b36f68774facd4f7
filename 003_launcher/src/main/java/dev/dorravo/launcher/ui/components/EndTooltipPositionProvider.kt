/*
 * Positions a popup gapPx to the right of its anchor, centred vertically on the anchor, and
 * ignores layoutDirection. x is only capped so the popup's right edge stays within the window
 * width.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places a popup tooltip **to the right** of its anchor (label end), vertically centred.
 */
internal class EndTooltipPositionProvider(
    private val gapPx: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x = (anchorBounds.right + gapPx).coerceAtMost(
            windowSize.width - popupContentSize.width,
        )
        // If the popup is taller than the window, the upper bound falls to 0, which keeps the
        // coerceIn range valid.
        val y = (anchorBounds.top + (anchorBounds.height - popupContentSize.height) / 2)
            .coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0))
        return IntOffset(x, y)
    }
}
