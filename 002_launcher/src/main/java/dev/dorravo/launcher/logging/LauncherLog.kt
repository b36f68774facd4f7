/*
 * Appends timestamped lines to a per-day file in the launcher's logs directory and catches every
 * I/O failure, reporting it to stderr instead of throwing. Writes, including initialize, hold one
 * shared lock, so entries from different threads do not interleave within the file. Each append
 * recreates the directory and picks the file name from the current local date, so logging moves to
 * a new file at midnight on its own.
 */
package dev.dorravo.launcher.logging

import dev.dorravo.launcher.LauncherPaths
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Never-throwing logging to daily `launcher-YYYY-MM-DD.log` files.
 */
object LauncherLog {

    private val lock = Any()
    /**
     * Uses the system zone, matching the local date that names the file.
     */
    private val timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())

    fun timestamp(): String = timestampFormat.format(Instant.now())

    private fun logDirectory(): Path = LauncherPaths.logsDirectory().toAbsolutePath()

    fun initialize() {
        synchronized(lock) {
            // A failure here is printed and not rethrown, so startup continues even when the logs
            // directory is unwritable.
            runCatching {
                Files.createDirectories(logDirectory())
                appendToFile("INFO", "Launcher started", null)
            }.onFailure {
                System.err.println("[LauncherLog] init failed (${logDirectory()}): ${it.message}")
                it.printStackTrace()
            }
        }
    }

    fun info(message: String) = write("INFO", message, null)

    fun warn(message: String, throwable: Throwable? = null) = write("WARN", message, throwable)

    fun error(message: String, throwable: Throwable? = null) = write("ERROR", message, throwable)

    /**
     * Returns the top message, falling back to the class name, followed by one "Caused by:" line
     * per nested cause. Stack frames are left out.
     */
    fun formatThrowable(e: Throwable): String = buildString {
        append(e.message ?: e::class.simpleName ?: "Unknown error")
        var cause: Throwable? = e.cause
        while (cause != null) {
            append("\nCaused by: ")
            append(cause.message ?: cause::class.simpleName)
            cause = cause.cause
        }
    }

    private fun write(level: String, message: String, throwable: Throwable?) {
        synchronized(lock) {
            runCatching { appendToFile(level, message, throwable) }
                .onFailure {
                    System.err.println("[LauncherLog] write failed (${logDirectory()}): ${it.message}")
                    it.printStackTrace()
                }
        }
    }

    private fun appendToFile(level: String, message: String, throwable: Throwable?) {
        // Recreated on every append, so deleting the logs directory while running does not stop
        // later writes.
        Files.createDirectories(logDirectory())
        val file = logDirectory().resolve("launcher-${java.time.LocalDate.now()}.log")
        val line = buildString {
            append(timestampFormat.format(Instant.now()))
            append(" [")
            append(level)
            append("] ")
            appendLine(message)
            if (throwable != null) {
                appendLine(throwable.stackTraceToString())
            }
        }
        Files.write(
            file,
            line.toByteArray(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            StandardOpenOption.APPEND,
        )
    }
}
