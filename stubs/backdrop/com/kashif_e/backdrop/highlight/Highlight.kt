// Stand-in for the `com.kashif_e.backdrop` liquid-glass library (not served by any registry here).
package com.kashif_e.backdrop.highlight

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Light rim along the glass edge. */
data class Highlight(
    val width: Dp = 1.dp,
    val color: Color = Color.White,
    val alpha: Float = 0.5f,
) {
    companion object {
        val default = Highlight()
    }
}
