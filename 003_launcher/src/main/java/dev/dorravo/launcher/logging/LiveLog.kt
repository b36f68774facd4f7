/*
 * Keeps the most recent launcher and game output lines in memory, exposes them as a StateFlow
 * snapshot, and reads back the tail of log files. log adds a timestamped line to a bounded deque
 * under the object's monitor. Lines that are not GAME republish the whole buffer at once, while
 * GAME lines are batched and published by count, by elapsed time, or by a delayed task on a daemon
 * thread. When writeToFile is set, the message is also passed to FileLogger.
 */
package dev.dorravo.launcher.logging

import dev.dorravo.launcher.LauncherPaths
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * In-memory ring buffer for launch output and launcher events.
 * Optionally persists lines to today's launcher log file.
 */
object LiveLog {
    /**
     * CAPACITY bounds the lines held in memory. readTail reads at most MAX_READ_BYTES (10 MiB)
     * from the end of a file and keeps only the last TAIL_LINES lines.
     */
    private const val CAPACITY = 3_000
    private const val TAIL_LINES = 2_500
    private const val MAX_READ_BYTES = 10L * 1024 * 1024
    private const val LEVEL_INFO = "INFO"
    private const val LEVEL_ERROR = "ERROR"
    private const val LEVEL_GAME = "GAME"
    // Строки GAME публикуются пакетами: по 256 строк или не реже раза в 100 мс.
    private const val FLUSH_BATCH = 256
    private const val FLUSH_INTERVAL_NANOS = 100_000_000L // 100 мс

    private val buffer = ArrayDeque<String>(CAPACITY)
    private val mutableLines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = mutableLines

    /**
     * Counts lines added since the last publish and is changed only under the monitor. It is reset
     * by publishing, by flush and by clear.
     */
    @Volatile private var pendingWrites = 0
    private var lastFlushNanos = 0L
    private val flusher = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "livelog-flush").apply { isDaemon = true }
    }

    fun info(message: String) = log(LEVEL_INFO, message, writeToFile = true)
    fun error(message: String) = log(LEVEL_ERROR, message, writeToFile = true)

    fun log(level: String, message: String, writeToFile: Boolean) {
        val ts = FileLogger.timestamp()
        val line = "$ts [$level] $message"
        // isGameFile is true for every level except GAME, so INFO and ERROR lines are published
        // immediately.
        val isGameFile = level != LEVEL_GAME
        synchronized(this) {
            // When the buffer is full, the oldest line is dropped first, so it never holds more
            // than 3,000 lines.
            if (buffer.size >= CAPACITY) buffer.removeFirst()
            buffer.addLast(line)
            // Строки не GAME публикуются сразу.
            if (isGameFile) {
                publish()
                pendingWrites = 0
            } else {
                pendingWrites++
                val now = System.nanoTime()
                if (pendingWrites >= FLUSH_BATCH || now - lastFlushNanos >= FLUSH_INTERVAL_NANOS) {
                    publish()
                    pendingWrites = 0
                } else if (pendingWrites == 1) {
                    // Отложенная публикация через 120 мс для первой строки пакета.
                    flusher.schedule(Runnable { flush() }, 120, TimeUnit.MILLISECONDS)
                }
            }
        }
        // The file write happens outside the monitor, and FileLogger adds its own timestamp. Only
        // ERROR keeps its level in the file, and every other level, GAME included, is written as
        // INFO.
        if (writeToFile) {
            when (level) {
                LEVEL_ERROR -> FileLogger.error(message)
                else -> FileLogger.info(message)
            }
        }
    }

    fun clear() {
        synchronized(this) {
            buffer.clear()
            pendingWrites = 0
            mutableLines.value = emptyList()
        }
    }

    fun flush() = synchronized(this) {
        if (pendingWrites > 0) {
            publish()
            pendingWrites = 0
        }
    }

    private fun publish() {
        lastFlushNanos = System.nanoTime()
        // toList copies the deque, so collectors get a snapshot that later appends do not change.
        mutableLines.value = buffer.toList()
    }

    fun readTodayLog(): String {
        val date = LocalDate.now()
        val file = LauncherPaths.logsDir.resolve("launcher-$date.log")
        return readTail(file)
    }

    fun readLogFile(path: String?): String {
        // A null or blank path returns an empty string without touching the file system.
        if (path.isNullOrBlank()) return ""
        return readTail(Path.of(path))
    }

    private fun readTail(path: Path): String {
        if (!Files.isRegularFile(path)) return ""
        // Any read or decode failure gives an empty string instead of an exception.
        return runCatching {
            RandomAccessFile(path.toFile(), "r").use { raf ->
                val len = raf.length()
                // For a 15 MiB file, start is 5 MiB and 10 MiB are read. A file of up to 10 MiB is
                // read whole.
                val start = (len - MAX_READ_BYTES).coerceAtLeast(0L)
                raf.seek(start)
                val bytes = ByteArray((len - start).toInt())
                raf.readFully(bytes)
                // A multibyte character cut at start decodes badly, but it sits in the partial
                // first line that is dropped next.
                val s = String(bytes, StandardCharsets.UTF_8)
                // Если читаем не с начала файла, пропускаем первую неполную строку.
                if (start > 0) s.substringAfter('\n') else s
            }
        }.getOrDefault("").lines().takeLast(TAIL_LINES).joinToString("\n")
    }
}
