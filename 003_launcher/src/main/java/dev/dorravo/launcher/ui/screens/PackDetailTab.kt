/*
 * Groups one content category with the icon and label shown for it.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

import dev.dorravo.launcher.instance.ContentCategory

internal data class PackDetailTab(val category: ContentCategory, val icon: ImageVector, val label: String)
