package dev.dorravo.launcher

import dev.dorravo.launcher.auth.LauncherAccountStore
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.download.DownloadProgress
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.download.progressFraction
import dev.dorravo.launcher.instance.InstanceOperationState
import dev.dorravo.launcher.instance.InstanceRegistry
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.logging.LiveLog
import dev.dorravo.launcher.mrpack.MrpackManager
import dev.dorravo.launcher.mrpack.applyManifest
import dev.dorravo.launcher.session.GameLauncher
import dev.dorravo.launcher.session.LaunchPreparer
import dev.dorravo.launcher.session.LauncherStateStore
import dev.dorravo.launcher.update.LauncherPromoClient
import dev.dorravo.launcher.update.LauncherPromoItem
import java.nio.file.Paths
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LauncherService(
    private val accountStore: LauncherAccountStore,
    private val instanceManager: InstanceRegistry,
) {
    private val _config = MutableStateFlow(LauncherConfig.LOCAL)
    val config: StateFlow<LauncherConfig> = _config

    private val _progress = MutableStateFlow<DownloadProgress?>(null)
    private val _instanceOperation = MutableStateFlow<InstanceOperationState?>(null)

    private val _mrpackDragActive = MutableStateFlow(false)

    private var engine: FileDownloader? = null
    private var engineParallelism: Int? = null
    private var engineBandwidthMbps: Int? = null
    private lateinit var catalog: LauncherStateStore
    private lateinit var install: LaunchPreparer
    private lateinit var launch: GameLauncher

    /**
     * Returns the stored state of the instance. For modpack-imported instances the runtime
     * (game version, loader type and loader version) is compared with the pack's .mrpack index;
     * when they differ, the index wins: the cached install is evicted and the instance is saved
     * with the index's values.
     */
    private fun currentInstanceForLaunch(instance: LauncherInstance): LauncherInstance {
        val current = instanceManager.findInstance(instance.id) ?: instance
        // Instances without a source pack have no index to compare against.
        if (current.sourcePackId == null) return current
        val manifest = MrpackManager.readManifest(Paths.get(current.gameDir)) ?: return current
        val packDefined = runCatching { current.applyManifest(manifest) }.getOrNull() ?: return current
        if (packDefined.mcVersion == current.mcVersion &&
            packDefined.loaderType == current.loaderType &&
            packDefined.loaderVersion == current.loaderVersion
        ) return current
        FileLogger.warn(
            "Instance ${current.id} runtime ${current.mcVersion}/${current.loaderType}/${current.loaderVersion} " +
                "differs from its pack index ${packDefined.mcVersion}/${packDefined.loaderType}/${packDefined.loaderVersion}; " +
                "using the index",
        )
        install.evictCache(current)
        instanceManager.saveInstance(packDefined)
        return packDefined
    }

    fun stopGame(): Boolean = launch.isRunning()

    /**
     * Text for the log panel: a header and the log of the current game process (if any),
     * followed by the launcher's own log.
     */
    fun readLogSnapshot(): String {
        val process = gameProcess.value
        val gameLog = LiveLog.readLogFile(process?.logFile)
        val launcherLog = LiveLog.readTodayLog()
        return buildString {
            if (process != null) {
                appendLine("=== Игра: ${process.instanceName} (PID ${process.pid}, exit=${process.exitCode ?: "…"}) ===")
                appendLine("Файл: ${process.logFile}")
                appendLine()
            }
            if (gameLog.isNotBlank()) {
                appendLine(gameLog)
                appendLine()
            }
            appendLine("=== Лаунчер ===")
            append(launcherLog)
        }
    }

    fun clearLiveLog() {
        LiveLog.clear()
    }

    fun setMrpackDragActive(active: Boolean) {
        _mrpackDragActive.value = active
    }

    // Reuses the cached downloader unless the parallelism or bandwidth limit has changed.
    private fun engine(): FileDownloader {
        val cfg = _config.value
        val parallelism = cfg.effectiveParallelism()
        val bandwidth = cfg.download.bandwidthLimitMbps
        val current = engine
        if (current == null || engineParallelism != parallelism || engineBandwidthMbps != bandwidth) {
            return FileDownloader(
                parallelism = parallelism,
                bandwidthLimitMbps = bandwidth,
                onProgress = { emitProgressIfNeeded(it) },
            ).also {
                engine = it
                engineParallelism = parallelism
                engineBandwidthMbps = bandwidth
            }
        }
        return current
    }

    private var lastProgressEmitMs = 0L
    private var lastProgressFraction = -1f

    private fun resetProgressThrottle() {
        lastProgressEmitMs = 0L
        lastProgressFraction = -1f
    }

    private fun progressFraction(progress: DownloadProgress): Float = progress.progressFraction() ?: -1f

    /**
     * Throttle StateFlow emissions during high-frequency download progress.
     * Emits only when:
     * - 66ms elapsed since last emission (~15fps)
     * - OR the overall fraction changed by at least 0.5% or is unknown
     * - OR all files are done.
     */
    private fun emitProgressIfNeeded(progress: DownloadProgress) {
        val now = System.currentTimeMillis()
        val fraction = progressFraction(progress)
        val isTerminal = progress.total > 0 && progress.completed >= progress.total && progress.currentFileTotalBytes <= 0L
        val fractionChanged = fraction < 0f || lastProgressFraction < 0f || abs(fraction - lastProgressFraction) >= 0.005f
        val intervalElapsed = now - lastProgressEmitMs >= 66L

        if (fractionChanged || intervalElapsed || isTerminal) {
            lastProgressEmitMs = now
            if (fraction >= 0f) lastProgressFraction = fraction
            _progress.value = progress
            if (_instanceOperation.value != null) {
                onInstanceDownloadProgress(progress)
            }
        }
    }

    suspend fun refreshServerStatus() {
        catalog.refreshServerStatus()
    }

    suspend fun refreshNews() {
        catalog.refreshLauncherNews()
    }

    suspend fun refreshPromo() {
        val username = accountStore.account?.username
        catalog.refreshLauncherPromo(username)
    }

    suspend fun trackPromoClick(promo: LauncherPromoItem) {
        runCatching {
            val client = LauncherPromoClient(baseUrl = config.value.websiteUrl)
            client.trackClick(promo)
        }
    }

    companion object
}
