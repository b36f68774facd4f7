/*
 * Holds a fixed minimum window size, 1024 by 600 pixels, and applies it to a given AWT window.
 */
package dev.dorravo.launcher.window

import java.awt.Dimension
import java.awt.Window

object LauncherWindowLimits {
    const val MIN_WIDTH: Int = 1024
    const val MIN_HEIGHT: Int = 600

    // Ограничение минимального размера окна
    fun applyMinimumSize(window: Window) {
        window.minimumSize = Dimension(MIN_WIDTH, MIN_HEIGHT)
    }
}
