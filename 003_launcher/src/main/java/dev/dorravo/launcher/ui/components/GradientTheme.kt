package dev.dorravo.launcher.ui.components

import androidx.compose.ui.graphics.Color

/**
 * base is never null. linear may be null and blobs may be empty.
 */
internal data class GradientTheme(
    val base: Color,
    /** Gradiente lineal; null si no hay. */
    val linear: Pair<Color, Color>?,
    val blobs: List<GradientStop>,
)
