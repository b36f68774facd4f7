/*
 * Starts the desktop launcher by setting the IPv6 preference and running Bootstrap first. It then
 * installs a process-wide handler that logs and reports uncaught exceptions, and runs the Compose
 * application, logging any startup failure.
 */
package dev.dorravo.launcher

import androidx.compose.ui.window.application
import dev.dorravo.launcher.diagnostics.CrashReporter
import dev.dorravo.launcher.logging.Log
import dev.dorravo.launcher.platform.Bootstrap

fun main(args: Array<String>) {
    System.setProperty("java.net.preferIPv6Addresses", "system")
    Bootstrap.initialize()

    Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
        Log.error("Uncaught exception", throwable)
        CrashReporter.report(
            source = "uncaught",
            reason = "uncaught",
            message = throwable.message ?: "Uncaught exception",
            detail = throwable.stackTraceToString(),
        )
        throwable.printStackTrace()
    }

    try {
        application(
            content = LauncherApp.content(),
        )
    } catch (t: Throwable) {
        Log.error("Launcher startup failed", t)
        // Rethrowing also sends the failure to the default handler above, so it is reported.
        throw t
    }
}
