/*
 * Spacing steps in dp, rising by 4 up to 24, then 32.
 */
package dev.dorravo.launcher.ui.theme

import androidx.compose.ui.unit.dp

// Spacing scale.
object HfSpacing {
    val xxs = 4.dp
    val xs = 8.dp
    val sm = 12.dp
    val md = 16.dp
    val lg = 20.dp
    val xl = 24.dp
    val xxl = 32.dp
}
