package dev.dorravo.launcher

import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.download.DownloadProgress
import dev.dorravo.launcher.instance.InstanceOperationState
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.preflight.ReadinessState
import dev.dorravo.launcher.session.AuthSessionManager
import dev.dorravo.launcher.session.LaunchPreparer
import dev.dorravo.launcher.session.LauncherStateStore
import dev.dorravo.launcher.storage.ExceptionUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LauncherService(private val mcVersion: String, config: LauncherConfig) {

    internal val _config = MutableStateFlow(config)
    private val _progress = MutableStateFlow<DownloadProgress?>(null)
    internal val _statusMessage = MutableStateFlow("")
    private val _isBusy = MutableStateFlow(false)
    private val _backgroundActivityCount = MutableStateFlow(0)
    private val _instanceOperation = MutableStateFlow<InstanceOperationState?>(null)
    private val _instanceOperationActive = MutableStateFlow(false)
    internal val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private lateinit var auth: AuthSessionManager
    internal lateinit var catalog: LauncherStateStore
    private lateinit var install: LaunchPreparer

    private val _readiness = MutableStateFlow(ReadinessState())
    private var prewarmJob: Job? = null

    fun isInstanceOperationActive(instanceId: String): Boolean =
        _instanceOperation.value?.instanceId == instanceId

    internal fun onInstallStatus(message: String) {
        if (_statusMessage.value != message) _progress.value = null
        _statusMessage.value = message
        _instanceOperation.update { op ->
            if (op == null || op.phaseBase == message) op
            else op.copy(phase = message, phaseBase = message, progress = null)
        }
    }

    private fun onInstanceDownloadProgress(item: DownloadProgress) {
        _progress.value = item
        _instanceOperation.update { op ->
            op?.copy(phase = op.phaseBase, progress = item)
        }
    }

    internal fun beginInstanceOperation(
        instance: LauncherInstance,
        headline: String,
        initialPhase: String,
    ) {
        _instanceOperation.value = InstanceOperationState(
            instanceId = instance.id,
            instanceName = instance.name,
            headline = headline,
            phase = initialPhase,
            phaseBase = initialPhase,
        )
        _instanceOperationActive.value = true
        _statusMessage.value = initialPhase
    }

    internal fun endInstanceOperation(instanceId: String) {
        if (_instanceOperation.value?.instanceId != instanceId) return
        _instanceOperation.value = null
        _instanceOperationActive.value = false
    }

    private suspend fun prepareInstanceRuntime(
        instance: LauncherInstance,
        headline: String,
        initialPhase: String = "Загрузка манифеста версий…",
    ) {
        beginInstanceOperation(instance, headline, initialPhase)
        try {
            install.resolveLaunch(instance)
        } finally {
            endInstanceOperation(instance.id)
            refreshReadiness()
        }
    }

    fun refreshReadiness() {
        _readiness.value = ReadinessState.withPrewarmActive(
            state = install.buildLaunchConfig(),
            prewarmActive = prewarmJob?.isActive == true,
        )
    }

    fun startBackgroundPrewarm() {
        refreshReadiness()
        val state = _readiness.value
        if (state.isReady || prewarmJob?.isActive == true) return
        if (!_config.value.launch.backgroundPrewarm) return

        prewarmJob = serviceScope.launch(Dispatchers.IO) {
            delay(45_000)
            if (!isActive) return@launch
            // Wait up to three minutes for the catalog before prewarming.
            var catalogWaitStartMs = 0L
            while (true) {
                if (catalog.isLoaded()) break
                if (catalogWaitStartMs == 0L) catalogWaitStartMs = System.currentTimeMillis()
                if (System.currentTimeMillis() - catalogWaitStartMs >= 180_000) return@launch
                delay(5_000)
            }
            refreshReadiness()
            if (_readiness.value.isReady) return@launch

            beginBackgroundActivity()
            _readiness.value = ReadinessState.withPrewarmActive(state, prewarmActive = true)
            try {
                ensureMinecraftReadyInternal(showReadyMessage = false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!ExceptionUtils.isCancellation(error)) FileLogger.error("Background prewarm", error)
            } finally {
                endBackgroundActivity()
                refreshReadiness()
            }
        }
    }

    internal fun beginBackgroundActivity() {
        _backgroundActivityCount.value += 1
    }

    internal fun endBackgroundActivity() {
        _backgroundActivityCount.value = (_backgroundActivityCount.value - 1).coerceAtLeast(0)
        if (_backgroundActivityCount.value == 0 && !_isBusy.value) {
            resetProgressThrottle()
            _progress.value = null
        }
    }

    suspend fun ensureMinecraftReady() = runBusy("Подготовка Minecraft $mcVersion…") {
        ensureMinecraftReadyInternal()
    }

    internal suspend fun ensureMinecraftReadyInternal(showReadyMessage: Boolean = true) {
        install.prepare(showReadyMessage)
    }

    suspend fun launchPreferred(account: LauncherAccount = auth.requireHorizonAccount()): Process {
        val instance = preferredLaunchInstance()
        return launchInstance(instance, account)
    }

    suspend fun launchDefault(account: LauncherAccount = auth.requireHorizonAccount()): Process =
        launchPreferred(account)

    fun ensureDefaultInstance(): LauncherInstance = install.defaultInstance()

}
