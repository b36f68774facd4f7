package dev.dorravo.launcher.launch

/**
 * Outside code can only create the fresh running state, through the secondary constructor below.
 */
data class GameProcessState private constructor(
    val pid: Long,
    val instanceId: String,
    val instanceName: String,
    val logFile: String,
    val running: Boolean,
    val exitCode: Int?,
    val startedAt: Long,
    val stoppedByUser: Boolean,
) {
    // A freshly started process: running, no exit code yet, not stopped by the user.
    constructor(pid: Long, instanceId: String, instanceName: String, logFile: String, startedAt: Long) :
        this(pid, instanceId, instanceName, logFile, true, null, startedAt, false)
}
