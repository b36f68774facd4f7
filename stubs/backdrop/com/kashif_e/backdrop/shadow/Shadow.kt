// Stand-in for the `com.kashif_e.backdrop` liquid-glass library (not served by any registry here).
package com.kashif_e.backdrop.shadow

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class Shadow(
    val radius: Dp = 24.dp,
    val color: Color = Color.Black.copy(alpha = 0.1f),
)

data class InnerShadow(
    val radius: Dp = 24.dp,
    val alpha: Float = 1f,
)
