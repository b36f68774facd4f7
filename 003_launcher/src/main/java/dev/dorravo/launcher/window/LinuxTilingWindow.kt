/*
 * Declares one private constant holding the launcher window title, visible only within this file.
 */
package dev.dorravo.launcher.window

private const val LAUNCHER_WINDOW_TITLE = "Horizon Frontier Launcher"
