/*
 * Appends timestamped entries to a per-day file in the launcher's logs directory and keeps one
 * writer open until the local date changes. The public calls init, info, warn and error all take
 * the same lock. writeEntry then formats the line and gets a writer from openWriter, which closes
 * the previous day's writer and opens or appends to launcher-<date>.log. Failures during init and
 * write are printed to standard error and are not thrown to the caller.
 */
package dev.dorravo.launcher.logging

import dev.dorravo.launcher.LauncherPaths
import java.io.IOException
import java.io.Writer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Simple launcher file logger (launcher-YYYY-MM-DD.log).
 */
object FileLogger {
    private val lock = Any()
    private val timestampFormat =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault())

    /**
     * currentDate and writer are read and changed only while lock is held. currentDate is the date
     * in the name of the file the open writer points to.
     */
    private var currentDate: LocalDate? = null
    private var writer: Writer? = null

    fun timestamp(): String = timestampFormat.format(Instant.now())

    private fun logDirectory(): Path = LauncherPaths.logsDir.toAbsolutePath()

    fun init() = synchronized(lock) {
        try {
            Files.createDirectories(logDirectory())
            writeEntry("INFO", "Launcher started", null)
        } catch (error: Throwable) {
            System.err.println("[LauncherLog] init failed (${logDirectory()}): ${error.message}")
            error.printStackTrace()
        }
    }

    fun info(message: String) = write("INFO", message, null)

    fun warn(message: String, error: Throwable? = null) = write("WARN", message, error)

    fun error(message: String, error: Throwable? = null) = write("ERROR", message, error)

    /**
     * Builds a chain of messages with no stack frames. For example, an IOException "disk full"
     * caused by a RuntimeException with no message gives "disk full\nCaused by: RuntimeException".
     */
    fun formatThrowable(error: Throwable): String {
        val sb = StringBuilder()
        sb.append(error.message ?: error::class.simpleName ?: "Unknown error")
        var cause: Throwable? = error.cause
        while (cause != null) {
            sb.append("\nCaused by: ").append(cause.message ?: cause::class.simpleName)
            cause = cause.cause
        }
        return sb.toString()
    }

    private fun write(level: String, message: String, error: Throwable?) = synchronized(lock) {
        try {
            writeEntry(level, message, error)
        } catch (writeError: Throwable) {
            System.err.println("[LauncherLog] write failed (${logDirectory()}): ${writeError.message}")
            writeError.printStackTrace()
        }
    }

    private fun openWriter(today: LocalDate): Writer {
        val existing = writer
        // The writer is reused while the date stays the same, so the first entry after local
        // midnight switches to a new file.
        if (existing != null && currentDate == today) return existing
        runCatching { writer?.close() }
        Files.createDirectories(logDirectory())
        val file = logDirectory().resolve("launcher-$today.log")
        val newWriter = Files.newBufferedWriter(
            file,
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND,
        )
        writer = newWriter
        currentDate = today
        return newWriter
    }

    private fun writeEntry(level: String, message: String, error: Throwable?) {
        val ts = timestampFormat.format(Instant.now())
        val sb = StringBuilder()
        sb.append(ts).append(" [").append(level).append("] ").append(message).append('\n')
        // When an error is given, its full stack trace follows the message line.
        if (error != null) sb.append(error.stackTraceToString()).append('\n')
        val text = sb.toString()
        val today = LocalDate.now()
        val w = openWriter(today)
        try {
            w.write(text)
            // Flushing after each entry keeps the file current even if the process stops without
            // closing the writer.
            w.flush()
        } catch (io: IOException) {
            runCatching { w.close() }
            // Clearing writer makes the next openWriter call open the file again, even though
            // currentDate still matches. The exception then reaches write or init, which report
            // it.
            writer = null
            throw io
        }
    }
}
