package dev.dorravo.launcher.diagnostics

import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.logging.LiveLog

/** Сбой самого лаунчера: пишется в журнал лаунчера и в живой лог. */
object CrashReporter {
    fun report(source: String, reason: String, message: String, detail: String? = null) {
        FileLogger.error("Crash report [$source/$reason]: $message" + (detail?.let { "\n$it" } ?: ""))
        LiveLog.error("[$source] $message")
    }
}
