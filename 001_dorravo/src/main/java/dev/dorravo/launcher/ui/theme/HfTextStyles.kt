/*
 * Bundles the two extra text styles published alongside Material typography.
 */
package dev.dorravo.launcher.ui.theme

import androidx.compose.ui.text.TextStyle

data class HfTextStyles(
    val eyebrow: TextStyle,
    val stat: TextStyle,
)
