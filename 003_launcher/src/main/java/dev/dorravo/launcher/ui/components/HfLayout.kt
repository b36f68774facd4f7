package dev.dorravo.launcher.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Shared content widths for launcher layouts. */
object HfLayout {
    /**
     * These are maximum content widths, from narrowest to widest.
     */
    val ContentNarrow: Dp = 480.dp
    val Content: Dp = 720.dp
    val ContentWide: Dp = 960.dp
}
