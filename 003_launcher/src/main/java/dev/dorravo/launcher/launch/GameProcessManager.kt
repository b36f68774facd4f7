/*
 * Starts a game process for an instance, logs its command with credential values hidden, and
 * copies its merged output into a per-run capture file and the live log on an IO coroutine. When
 * the output ends, the monitor waits for the exit code and publishes the final state through
 * gameState. For a nonzero exit not caused by stop(), it builds a crash bundle, uploads it, and
 * tracks progress through reportState. stop() sets the stopped-by-user flag before killing the
 * process, so the monitor sees it and skips crash reporting.
 */
package dev.dorravo.launcher.launch

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.diagnostics.CrashBundler
import dev.dorravo.launcher.diagnostics.CrashUploader
import dev.dorravo.launcher.diagnostics.DiagnosticsUploader
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.logging.LiveLog
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

object GameProcessManager {

    /**
     * Null until the first launch, which installs a fresh state. Later updates use copy on the
     * current value, so they change nothing while it is null.
     */
    private val mutableGameState = MutableStateFlow<GameProcessState?>(null)
    val gameState: StateFlow<GameProcessState?> = mutableGameState

    private val mutableReportState = MutableStateFlow<ReportState?>(null)
    val reportState: StateFlow<ReportState?> = mutableReportState

    /**
     * Written by launch, stop and the monitor coroutine on IO threads; volatile makes each write
     * visible to the other threads.
     */
    @Volatile
    private var gameProcess: Process? = null

    /**
     * Matched against the lowercased text before '=', so "--accessToken" matches "--accesstoken".
     */
    private val sensitiveArgs = setOf(
        "--accesstoken",
        "--session",
        "--clienttoken",
        "--auth_access_token",
        "--auth_session",
        "--password",
    )

    /**
     * Starts the process synchronously and returns it at once; exit handling runs later on scope.
     * If the logs directory or the process cannot be created, it throws before any state is
     * published.
     */
    fun launch(
        scope: CoroutineScope,
        command: List<String>,
        gameDir: Path,
        instanceId: String,
        instanceName: String,
        env: Map<String, String>,
    ): Process {
        val startedAt = System.currentTimeMillis()
        Files.createDirectories(LauncherPaths.logsDir)
        // Second resolution: two launches of one instance in the same second share a file name,
        // and newBufferedWriter's default options truncate the existing file.
        val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now())
        // Turns the name into a slug, so "My Pack 1.20!" becomes "my-pack-1-20". A name with no
        // letters or digits gives an empty slug and a file named "game--<stamp>.log".
        val base = instanceName.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        val logFile = LauncherPaths.logsDir.resolve("game-$base-$stamp.log")

        // Hide credential values given either as "--key=value" or as "--key value".
        val redactedCommand = buildList(command.size) {
            var i = 0
            while (i < command.size) {
                val value = command[i]
                val key = value.substringBefore('=')
                // "--accessToken=abc" becomes "--accessToken=<redacted>". For "--session" followed
                // by "xyz", the flag stays and "xyz" is replaced. A sensitive flag that is the
                // last element is kept unchanged.
                if (key.lowercase() in sensitiveArgs && value.contains('=')) {
                    add("$key=<redacted>")
                    i++
                } else if (key.lowercase() in sensitiveArgs && i + 1 < command.size) {
                    add(value)
                    add("<redacted>")
                    i += 2
                } else {
                    add(value)
                    i++
                }
            }
        }

        FileLogger.info("Launch command ($instanceName):")
        redactedCommand.forEach { arg -> FileLogger.info("  $arg") }

        LiveLog.info("--- Запуск: $instanceName ---")
        LiveLog.info("Command:")

        // The live view shows only the first five classpath entries after "-cp": with 12 entries
        // it prints 5 lines and "… +7 more".
        var i = 0
        while (i < redactedCommand.size) {
            val arg = redactedCommand[i]
            if (arg == "-cp" && i + 1 < redactedCommand.size) {
                val entries = redactedCommand[i + 1].split(System.getProperty("path.separator"))
                LiveLog.info("  -cp (${entries.size} entries)")
                entries.take(5).forEach { LiveLog.info("    $it") }
                if (entries.size > 5) LiveLog.info("    … +${entries.size - 5} more")
                i += 2
            } else {
                LiveLog.info("  $arg")
                i++
            }
        }

        // The unredacted command is what runs. Merging stderr into inputStream lets one reader
        // drain both, and env is layered over the inherited environment.
        val process = ProcessBuilder(command)
            .directory(gameDir.toFile())
            .apply { environment().putAll(env) }
            .redirectErrorStream(true)
            .start()

        gameProcess = process
        mutableGameState.value = GameProcessState(
            pid = process.pid(),
            instanceId = instanceId,
            instanceName = instanceName,
            logFile = logFile.toAbsolutePath().toString(),
            startedAt = startedAt,
        )
        LiveLog.info("Игра запущена (PID ${process.pid()})")

        // Reading all output keeps the child from blocking on a full pipe. The loop ends when the
        // stream closes, normally at process exit.
        scope.launch(Dispatchers.IO) {
            try {
                Files.newBufferedWriter(logFile, Charsets.UTF_8).use { writer ->
                    var lastFlush = System.nanoTime()
                    process.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                        lines.forEach { line ->
                            LiveLog.log("GAME", line, writeToFile = false)
                            writer.write(line)
                            writer.newLine()
                            val now = System.nanoTime()
                            // Flush the capture file at most every 250 ms.
                            if (now - lastFlush > 250_000_000L) {
                                writer.flush()
                                lastFlush = now
                            }
                        }
                    }
                }
                LiveLog.flush()
                // The stream has already closed, so this mostly just collects the exit code.
                val exitCode = process.waitFor()
                // Read before the state is replaced. stop() sets this flag before killing, so the
                // nonzero code of a forced kill is not treated as a crash.
                val stoppedByUser = mutableGameState.value?.stoppedByUser == true
                mutableGameState.value = mutableGameState.value?.copy(running = false, exitCode = exitCode)
                clearGameProcess()

                if (stoppedByUser) {
                    FileLogger.info("Game stopped by user (PID ${process.pid()})")
                    LiveLog.info("Игра остановлена пользователем")
                } else if (exitCode == 0) {
                    FileLogger.info("Game exited normally (code 0)")
                    LiveLog.info("Игра завершилась нормально")
                } else {
                    FileLogger.error("Game exited with code $exitCode")
                    LiveLog.error("Игра завершилась с кодом $exitCode — см. вкладку «Логи»")
                    // Bundling runs on this IO coroutine and blocks only the monitor.
                    collectCrashReport(
                        gameDir = gameDir,
                        instanceId = instanceId,
                        instanceName = instanceName,
                        exitCode = exitCode,
                        startedAt = startedAt,
                        gameCaptureLog = logFile,
                        command = redactedCommand,
                    )
                }
            } catch (t: Throwable) {
                FileLogger.error("Game process monitor failed", t)
                LiveLog.error("Ошибка процесса игры: ${t.message}")
                // -1 marks a monitor failure rather than a real exit code. The process is not
                // killed here.
                mutableGameState.value = mutableGameState.value?.copy(running = false, exitCode = -1)
                clearGameProcess()
            }
        }

        return process
    }

    /**
     * Returns true only if the kill ran without throwing. Returns false when nothing is tracked,
     * when the process already exited (it is then untracked), or when the kill throws.
     */
    fun stop(): Boolean {
        val process = this.gameProcess ?: return false
        if (!process.isAlive) {
            gameProcess = null
            return false
        }

        // Must come before the kill so the monitor coroutine classifies the exit as user-stopped.
        mutableGameState.value = mutableGameState.value?.copy(stoppedByUser = true)

        return try {
            val pid = process.pid()
            val os = System.getProperty("os.name").lowercase()
            // taskkill /T also ends child processes of the pid. Elsewhere only this process is
            // destroyed. taskkill's own exit code is ignored.
            if (os.contains("win")) {
                ProcessBuilder("taskkill", "/F", "/T", "/PID", pid.toString())
                    .redirectErrorStream(true)
                    .start()
                    .waitFor()
            } else {
                process.destroyForcibly()
                process.waitFor()
            }
            true
        } catch (t: Throwable) {
            FileLogger.error("Failed to stop game process", t)
            LiveLog.error("Не удалось остановить игру: ${t.message}")
            false
        }
    }

    /**
     * Called back by CrashUploader. A non-null serverId gives SENT and null gives PENDING.
     * reportId keeps only positive ids, so a serverId of 0 gives SENT with no id.
     */
    private fun updateReportState(
        instanceName: String,
        exitCode: Int,
        bundle: CrashBundler.Bundle,
        instanceId: String,
        tail: String,
        serverId: Int?,
    ) {
        val status = when {
            serverId != null -> ReportState.Status.SENT
            else -> ReportState.Status.PENDING
        }
        mutableReportState.value = ReportState(
            instanceName = instanceName,
            exitCode = exitCode,
            status = status,
            reportId = serverId?.takeIf { it > 0 },
            localPath = bundle.zip.toAbsolutePath().toString(),
            summary = bundle.meta.summary,
        )
        DiagnosticsUploader.reportGameCrash(instanceId, instanceName, exitCode, tail, serverId)
    }

    private fun clearGameProcess() {
        gameProcess = null
    }

    private fun collectCrashReport(
        gameDir: Path,
        instanceId: String,
        instanceName: String,
        exitCode: Int,
        startedAt: Long,
        gameCaptureLog: Path,
        command: List<String>,
    ) {
        // Published before bundling so observers see SENDING while files are collected. It
        // replaces any earlier report state.
        mutableReportState.value = ReportState(
            instanceName = instanceName,
            exitCode = exitCode,
            status = ReportState.Status.SENDING,
        )

        val bundle = runCatching {
            val crashedAt = System.currentTimeMillis()
            // Token values handed to the bundler as secrets; a missing provider or token just
            // leaves it out of the list.
            val secrets = listOfNotNull(
                DiagnosticsUploader.accountProvider()?.cabinetToken,
                DiagnosticsUploader.accountProvider()?.accessToken,
            )
            CrashBundler.createBundle(
                CrashBundler.Request(
                    gameDir = gameDir,
                    instanceId = instanceId,
                    instanceName = instanceName,
                    exitCode = exitCode,
                    startedAt = startedAt,
                    crashedAt = crashedAt,
                    gameCaptureLog = gameCaptureLog,
                    redactedCommand = command,
                    secrets = secrets,
                ),
            )
        }.onFailure { error ->
            FileLogger.error("Crash bundle collection failed", error)
        }.getOrNull()

        // Any failure, or a null tail, becomes an empty string, so the crash report always gets
        // text.
        val tail = runCatching {
            CrashBundler.readTail(gameCaptureLog, 12_000L) ?: ""
        }.getOrDefault("")

        // Without a bundle there is nothing to upload, so the crash is reported with no server id
        // and the state ends as FAILED.
        if (bundle == null) {
            mutableReportState.value = ReportState(
                instanceName = instanceName,
                exitCode = exitCode,
                status = ReportState.Status.FAILED,
            )
            DiagnosticsUploader.reportGameCrash(instanceId, instanceName, exitCode, tail)
            return
        }

        // The final report state is set only through this callback.
        CrashUploader.upload(bundle) { serverId ->
            updateReportState(instanceName, exitCode, bundle, instanceId, tail, serverId)
        }
    }
}
