/*
 * Keeps the latest 3,000 log entries in memory and publishes them as a list through a StateFlow
 * for observers. Entries at level GAME are published only once 12 have accumulated. Any other
 * level publishes at once, together with any pending game lines, which stay unseen until then.
 * Entries logged with toLogFile also go to LauncherLog, where only ERROR maps to its error level.
 * The read functions return tails of log files on disk.
 */
package dev.dorravo.launcher.logging

import dev.dorravo.launcher.LauncherPaths
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.ArrayDeque
import kotlin.io.path.exists
import kotlin.io.path.readText

object LogBuffer {
    private val lines = ArrayDeque<String>(3_000)
    private val state = MutableStateFlow<List<String>>(emptyList())
    val flow: StateFlow<List<String>> = state

    @Volatile
    private var pendingWrites = 0

    fun info(message: String) = log("INFO", message, toLogFile = true)

    fun error(message: String) = log("ERROR", message, toLogFile = true)

    fun log(level: String, message: String, toLogFile: Boolean) {
        val entry = "${LauncherLog.timestamp()} [$level] $message"
        // Game output is published in batches of 12 lines, everything else at once.
        val immediate = level != "GAME"

        synchronized(this) {
            // Evicts the oldest entry first, so the 3,001st entry drops the first and the size
            // stays at 3,000.
            if (lines.size >= 3_000) {
                lines.removeFirst()
            }
            lines.addLast(entry)

            if (immediate) {
                flush()
                pendingWrites = 0
            } else if (++pendingWrites >= 12) {
                flush()
                pendingWrites = 0
            }
        }

        if (toLogFile) {
            if (level == "ERROR") LauncherLog.error(message) else LauncherLog.info(message)
        }
    }

    fun clear() {
        synchronized(this) {
            lines.clear()
            pendingWrites = 0
            state.value = emptyList()
        }
    }

    private fun flush() {
        val snapshot = lines.toList()
        if (snapshot == state.value) return
        state.value = snapshot
    }

    fun readLatestLog(): String {
        val file = LauncherPaths.logsDirectory().resolve("launcher-${java.time.LocalDate.now()}.log")
        if (!file.exists()) return ""
        val content = file.readText(Charsets.UTF_8)
        // A file ending in a newline yields a trailing empty element, so the result then holds at
        // most 299 log lines plus that empty one.
        val lines = content.lineSequence().toList()
        return lines.takeLast(300).joinToString("\n")
    }

    fun readFileTail(path: String?): String {
        if (path.isNullOrBlank()) return ""
        val file = Path.of(path)
        if (!Files.exists(file)) return ""
        return Files.readAllLines(file, StandardCharsets.UTF_8)
            .takeLast(1_000)
            .joinToString("\n")
    }
}
