/*
 * Holds one gradient blob: color, position, radius factor and alpha.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.ui.graphics.Color

internal data class GradientStop(
    val color: Color,
    val x: Float,
    val y: Float,
    val radiusFactor: Float,
    val alpha: Float,
)
