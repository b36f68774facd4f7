/*
 * Chooses where HfTooltip places its text relative to the wrapped content.
 */
package dev.dorravo.launcher.ui.components

enum class HfTooltipPlacement { Above, End }
