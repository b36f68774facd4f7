/*
 * Starts the desktop launcher: it sets the IPv6 address preference to the operating system's
 * ordering and runs a Linux display check before the window opens, then sends uncaught exceptions
 * to the file log and crash reporter.
 */
package dev.dorravo.launcher

import androidx.compose.ui.window.application
import dev.dorravo.launcher.diagnostics.CrashReporter
import dev.dorravo.launcher.browser.LinuxDisplayGuard
import dev.dorravo.launcher.logging.FileLogger

fun main(args: Array<String>) {
    System.setProperty("java.net.preferIPv6Addresses", "system")
    LinuxDisplayGuard.checkLinuxDisplay()
    Thread.setDefaultUncaughtExceptionHandler { _, e ->
        FileLogger.error("Uncaught exception", e)
        CrashReporter.report(
            source = "uncaught",
            reason = "uncaught",
            message = e.message ?: "Uncaught exception",
            detail = e.stackTraceToString()
        )
        e.printStackTrace()
    }
    try {
        application(content = MainComposables.mainContent)
    } catch (e: Throwable) {
        FileLogger.error("Launcher startup failed", e)
        // Rethrown after logging, so a startup failure still ends main with the original error.
        throw e
    }
}
