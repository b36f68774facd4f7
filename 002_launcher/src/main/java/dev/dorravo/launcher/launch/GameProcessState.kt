/*
 * Snapshot of one launched game; copies record running, exitCode and stoppedByUser as it stops.
 */
package dev.dorravo.launcher.launch

data class GameProcessState(
    val pid: Long,
    val instanceId: String,
    val instanceName: String,
    val logFile: String,
    val running: Boolean = true,
    val exitCode: Int? = null,
    val startedAt: Long = System.currentTimeMillis(),
    val stoppedByUser: Boolean = false
)
