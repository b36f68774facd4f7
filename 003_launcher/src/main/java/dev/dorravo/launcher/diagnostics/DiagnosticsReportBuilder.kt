/*
 * Builds a plain-text diagnostics report from the launcher config, account, installed instance,
 * game process state, resolved Java path and recent log lines. One buildString pass appends fixed
 * sections in order. Each section starts with a bracketed name and ends with a blank line, and an
 * absent nullable input prints a placeholder. The current time and date, system properties and
 * LauncherPaths are read on each call, and the object keeps no state between calls.
 */
package dev.dorravo.launcher.diagnostics

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.launch.GameProcessState
import java.time.Instant
import java.time.LocalDate

internal object DiagnosticsReportBuilder {

    @JvmStatic
    fun buildReport(
        config: LauncherConfig,
        account: LauncherAccount?,
        installedInstance: LauncherInstance?,
        gameProcess: GameProcessState?,
        javaPathResolved: String?,
        recentLogLines: List<String>,
    ): String = buildString {
        appendLine("=== Horizon Frontier Launcher Diagnostics ===")
        // Instant prints as ISO-8601 in UTC, whatever the machine's time zone.
        appendLine("Generated: ${Instant.now()}")
        appendLine()

        appendLine("[Launcher]")
        appendLine("Version: 3.7.0")
        appendLine("OS: ${System.getProperty("os.name")} ${System.getProperty("os.version")}")
        appendLine("Arch: ${System.getProperty("os.arch")}")
        appendLine("Java runtime: ${System.getProperty("java.version")}")
        appendLine()

        appendLine("[Java for game]")
        // The resolved path wins, then the configured path, then "auto". With both null, the line
        // reads "Path: auto".
        appendLine("Path: ${javaPathResolved ?: config.java.path ?: "auto"}")
        appendLine("Managed: ${config.java.managedByLauncher}")
        appendLine()

        appendLine("[Account]")
        if (account == null) {
            appendLine("Not signed in")
        } else {
            appendLine("Type: ${account.type}")
            appendLine("Username: ${account.username}")
        }
        appendLine()

        appendLine("[Instance]")
        if (installedInstance == null) {
            appendLine("None")
        } else {
            appendLine("Name: ${installedInstance.name}")
            appendLine("ID: ${installedInstance.id}")
            appendLine("MC: ${installedInstance.mcVersion}")
            // A null pack version prints an em dash instead of "null", as the exit code below
            // does.
            appendLine("Pack version: ${installedInstance.installedPackVersion ?: "—"}")
            appendLine("Game dir: ${installedInstance.gameDir}")
        }
        appendLine()

        appendLine("[Game process]")
        if (gameProcess == null) {
            appendLine("Not running / no recent session")
        } else {
            appendLine("Instance: ${gameProcess.instanceName}")
            appendLine("PID: ${gameProcess.pid}")
            appendLine("Running: ${gameProcess.running}")
            appendLine("Exit code: ${gameProcess.exitCode ?: "—"}")
            appendLine("Stopped by user: ${gameProcess.stoppedByUser}")
            appendLine("Log file: ${gameProcess.logFile}")
        }
        appendLine()

        appendLine("[Config]")
        appendLine("RAM preset: ${config.launch.preset}")
        appendLine("Parallelism: ${config.effectiveParallelism()}")
        appendLine("Bandwidth limit Mbps: ${config.download.bandwidthLimitMbps}")
        appendLine("Website: ${config.websiteUrl}")
        appendLine()

        appendLine("[Recent log lines]")
        val logs = if (recentLogLines.size > 50) recentLogLines.takeLast(50) else recentLogLines
        if (logs.isEmpty()) {
            appendLine("(empty)")
        } else {
            for (line in logs) {
                appendLine(line)
            }
        }
        appendLine()

        appendLine("[Log files]")
        // The file name uses today's local date in yyyy-MM-dd form, and the path prints whether or
        // not the file exists.
        appendLine("Launcher log: ${LauncherPaths.logsDir.resolve("launcher-${LocalDate.now()}.log").toAbsolutePath()}")
        appendLine("Logs folder: ${LauncherPaths.logsDir.toAbsolutePath()}")
        appendLine("=== End ===")
    }
}
