/*
 * Rendering modes: Standard by default, LiquidGlass beneath LiquidGlassHost.
 */
package dev.dorravo.launcher.ui.theme

enum class UiVisualMode {
    Standard,
    LiquidGlass,
}
