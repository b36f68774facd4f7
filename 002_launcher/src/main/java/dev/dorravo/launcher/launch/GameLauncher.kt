/*
 * Starts the game from a prepared command and publishes its state through a StateFlow. launchGame
 * logs the command, stores the Process and an initial GameProcessState, then starts an IO
 * coroutine. That coroutine copies the merged output into the log buffer and a per-launch file,
 * waits for exit, and records the exit code. stopGame marks the state as user-stopped before
 * killing the process, so the coroutine reports a user stop instead of an error exit.
 */
package dev.dorravo.launcher.launch

import dev.dorravo.launcher.LauncherDirs
import dev.dorravo.launcher.logging.LauncherLog
import dev.dorravo.launcher.logging.LogBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

object GameLauncher {

    /**
     * Null until the first launch; after the game ends it keeps the last state with running set to
     * false.
     */
    private val gameState = MutableStateFlow<GameProcessState?>(null)
    val gameStateFlow: StateFlow<GameProcessState?> get() = gameState

    /**
     * Written from the monitor coroutine through clearProcess and read by stopGame on the caller's
     * thread, so it is volatile.
     */
    @Volatile
    private var process: Process? = null

    fun launchGame(
        scope: CoroutineScope,
        command: List<String>,
        workDir: Path,
        instanceId: String,
        instanceName: String,
        env: Map<String, String>
    ): Process {
        Files.createDirectories(LauncherDirs.logsDir())
        val timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now())
        // Example: "My Pack 1.20!" becomes "my-pack-1-20-" and is trimmed to "my-pack-1-20". A
        // name with no letters or digits gives an empty slug, as in "game--<timestamp>.log".
        val logSlug = instanceName.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        val logFile = LauncherDirs.logsDir().resolve("game-$logSlug-$timestamp.log")

        LauncherLog.info("Launch command ($instanceName):")
        for (arg in command) LauncherLog.info("  $arg")
        LogBuffer.info("--- Запуск: $instanceName ---")
        LogBuffer.info("Command:")
        // The classpath is summarized (count and first entries) instead of being logged whole
        var i = 0
        while (i < command.size) {
            val arg = command[i]
            // The bounds check makes a trailing "-cp" with no value get logged as a plain
            // argument. With 40 entries, five are listed, then "+35 more".
            if (arg == "-cp" && i + 1 < command.size) {
                val cp = command[i + 1]
                val entries = cp.split(System.getProperty("path.separator"))
                LogBuffer.info("  -cp (${entries.size} entries)")
                entries.take(5).forEach { LogBuffer.info("    $it") }
                if (entries.size > 5) LogBuffer.info("    … +${entries.size - 5} more")
                // Skips past the classpath value so it is not logged a second time as a normal
                // argument.
                i += 2
                continue
            }
            LogBuffer.info("  $arg")
            i++
        }

        val pb = ProcessBuilder(command).directory(workDir.toFile())
        pb.environment().putAll(env)
        // With stderr merged into stdout, a single reader drains all output, and no second pipe is
        // left unread.
        pb.redirectErrorStream(true)

        val proc = pb.start()
        process = proc
        // Published before the monitor starts, so observers see running=true with the pid and log
        // path straight away.
        gameState.value = GameProcessState(proc.pid(), instanceId, instanceName, logFile.toAbsolutePath().toString())
        LogBuffer.info("Игра запущена (PID ${proc.pid()})")

        scope.launch(Dispatchers.IO) {
            try {
                proc.inputStream.bufferedReader().use { reader ->
                    reader.lineSequence().forEach { line ->
                        LogBuffer.log("GAME", line, false)
                        // Each line reopens and appends to the file, and the file is created on
                        // the first line.
                        logFile.toFile().appendText("$line\n")
                    }
                }
                val code = proc.waitFor()
                // Read before the state is replaced, because the copy below keeps the flag but the
                // check must use the value stopGame set.
                val userStopped = gameState.value?.stoppedByUser == true
                // If gameState is null, the safe call skips the copy and the state stays null.
                gameState.value = gameState.value?.copy(running = false, exitCode = code)
                clearProcess()
                when {
                    userStopped -> {
                        LauncherLog.info("Game stopped by user (PID ${proc.pid()})")
                        LogBuffer.info("Игра остановлена пользователем")
                    }
                    code == 0 -> {
                        LauncherLog.info("Game exited normally (code 0)")
                        LogBuffer.info("Игра завершилась нормально")
                    }
                    else -> {
                        LauncherLog.error("Game exited with code $code")
                        LogBuffer.error("Игра завершилась с кодом $code — см. вкладку «Логи»")
                    }
                }
            } catch (ex: Throwable) {
                LauncherLog.error("Game process monitor failed", ex)
                LogBuffer.error("Ошибка процесса игры: ${ex.message}")
                // -1 marks a failure of the monitor itself, not a code returned by the game.
                gameState.value = gameState.value?.copy(running = false, exitCode = -1)
                clearProcess()
            }
        }

        return proc
    }

    fun stopGame(): Boolean {
        // Returns false when no process is tracked or it has already exited. Returns true once the
        // kill has been waited on.
        val proc = process ?: return false
        if (!proc.isAlive) {
            process = null
            return false
        }
        // Set before the kill so that the monitor sees it when the process ends.
        gameState.value = gameState.value?.copy(stoppedByUser = true)
        return try {
            val pid = proc.pid()
            val os = System.getProperty("os.name").lowercase()
            // taskkill /T also ends child processes. The wait is on taskkill, not on the game
            // process.
            if (os.contains("win")) {
                // Kill the whole process tree on Windows
                val killer = ProcessBuilder("taskkill", "/F", "/T", "/PID", pid.toString())
                    .redirectErrorStream(true)
                    .start()
                killer.waitFor()
            } else {
                // Elsewhere only this process is killed, and waitFor blocks until it has exited.
                proc.destroyForcibly()
                proc.waitFor()
            }
            true
        } catch (ex: Throwable) {
            LauncherLog.error("Failed to stop game process", ex)
            LogBuffer.error("Не удалось остановить игру: ${ex.message}")
            false
        }
    }

    /**
     * Clears only the Process reference; gameState is left as it is.
     */
    fun clearProcess() {
        process = null
    }
}
