package dev.dorravo.launcher

import androidx.compose.ui.window.application
import dev.dorravo.launcher.diagnostics.CrashReporter
import dev.dorravo.launcher.browser.LinuxDisplayGuard
import dev.dorravo.launcher.logging.AppLogger

fun main(args: Array<String>) {
    System.setProperty("java.net.preferIPv6Addresses", "system")
    LinuxDisplayGuard.checkLinuxDisplay()
    Thread.setDefaultUncaughtExceptionHandler { _, e ->
        AppLogger.logError("Uncaught exception", e)
        CrashReporter.report(
            source = "uncaught",
            code = "uncaught",
            message = e.message ?: "Uncaught exception",
            stackTrace = e.stackTraceToString()
        )
        e.printStackTrace()
    }
    try {
        application(content = MainComposables.mainContent)
    } catch (e: Throwable) {
        AppLogger.logError("Launcher startup failed", e)
        throw e
    }
}
