/*
 * On Linux, stops the launcher early when neither an X11 nor a Wayland display variable is set,
 * logging the reason to the file log and stderr and exiting with status 1.
 */
package dev.dorravo.launcher.browser

import dev.dorravo.launcher.logging.FileLogger
import kotlin.system.exitProcess

/** Проверка перед запуском окна: на Linux без X11/Wayland дисплея окно не откроется. */
object LinuxDisplayGuard {
    fun checkLinuxDisplay() {
        // Other systems return without checking.
        if (!System.getProperty("os.name").orEmpty().lowercase().contains("linux")) return
        val display = System.getenv("DISPLAY")
        val wayland = System.getenv("WAYLAND_DISPLAY")
        if (display.isNullOrBlank() && wayland.isNullOrBlank()) {
            val message = "No graphical display found (DISPLAY / WAYLAND_DISPLAY are not set); the launcher needs a desktop session."
            FileLogger.error(message)
            System.err.println(message)
            exitProcess(1)
        }
    }
}
