package dev.dorravo.launcher.ui.theme

import androidx.compose.ui.text.TextStyle

/**
 * Named text styles beyond the Material typography scale.
 */
data class HfTextStyles(
    val eyebrow: TextStyle,
    val stat: TextStyle,
)
