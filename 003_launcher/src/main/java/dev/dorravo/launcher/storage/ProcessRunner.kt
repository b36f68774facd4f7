/*
 * Runs an external process on the IO dispatcher with stderr merged into stdout, waiting up to ten
 * minutes. A timeout gives a null exit code plus the output captured so far. Cancelling the
 * coroutine interrupts the wait, which kills the process.
 */
package dev.dorravo.launcher.storage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.util.concurrent.TimeUnit

object ProcessRunner {
    data class ProcessResult(val exitCode: Int?, val output: String) {
        val isTimedOut: Boolean get() = exitCode == null

        override fun toString(): String = "Result(exitCode=$exitCode, output=$output)"
    }

    private fun runWithTimeout(builder: ProcessBuilder, timeout: Long): ProcessResult {
        val process = builder.redirectErrorStream(true).start()
        val output = StringBuilder()
        // Reading on its own thread keeps a full pipe buffer from stalling the process; output is
        // locked because both threads use it.
        val drainThread = kotlin.concurrent.thread(isDaemon = true, name = "process-output") {
            runCatching {
                process.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line -> synchronized(output) { output.appendLine(line) } }
                }
            }
        }
        try {
            val finished = process.waitFor(timeout, TimeUnit.MINUTES)
            if (!finished) {
                process.destroyForcibly()
                return ProcessResult(exitCode = null, output = synchronized(output) { output.toString() })
            }
            // Waits up to 5 seconds for the reader to hit end of stream so trailing lines are
            // included.
            drainThread.join(5000)
            return ProcessResult(exitCode = process.exitValue(), output = synchronized(output) { output.toString() })
        } catch (e: InterruptedException) {
            process.destroyForcibly()
            throw e
        }
    }

    suspend fun runInterruptibly(builder: ProcessBuilder): ProcessResult =
        runInterruptible(Dispatchers.IO) { runWithTimeout(builder, 10) }
}
