/*
 * Holds one tab's label with optional icon and badge, enabled by default.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class HfTabItem(
    val label: String,
    val icon: ImageVector? = null,
    val badge: String? = null,
    val enabled: Boolean = true,
)
