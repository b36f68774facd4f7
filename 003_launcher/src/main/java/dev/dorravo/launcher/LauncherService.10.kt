package dev.dorravo.launcher

import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.config.LauncherConfigStore
import dev.dorravo.launcher.java.JavaDiscovery
import dev.dorravo.launcher.java.JavaInstallation
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.preflight.ReadinessState
import dev.dorravo.launcher.recovery.InterruptedOperationRecovery
import dev.dorravo.launcher.session.AuthSessionManager
import dev.dorravo.launcher.session.LauncherStateStore
import dev.dorravo.launcher.update.OtaSwap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LauncherService {

    internal val _config = MutableStateFlow(LauncherConfig())
    val config: StateFlow<LauncherConfig> = _config

    private val _startup = MutableStateFlow(StartupState())

    internal val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private lateinit var auth: AuthSessionManager
    internal lateinit var catalog: LauncherStateStore
    private val _readiness = MutableStateFlow(ReadinessState())

    private var bootstrapStarted = false

    internal val javaDiscoveryCache = AtomicReference<List<JavaInstallation>?>(null)

    suspend fun runStartupBootstrap() {
        if (bootstrapStarted) return
        bootstrapStarted = true
        val bootStart = System.currentTimeMillis()
        try {
            val initialConfig = withContext(Dispatchers.IO) {
                FileLogger.init()
                FileLogger.info("Bootstrap: loading config")

                val loaded = LauncherConfigStore.loadConfig()
                _config.value = loaded
                syncDisplayUi()
                accountStore.setAccount(loaded.account)

                if (auth.logoutIfOffline()) {
                    _config.value = loaded.copy(account = null)
                    LauncherConfigStore.saveConfig(_config.value)
                }

                _startup.value = StartupState(progress = 0.35f, statusMessage = "Загрузка…")
                instanceManager.ensureDefaultInstance()
                instanceManager.discoverAndMigrate()
                val recovery = try {
                    InterruptedOperationRecovery(
                        { _config.value },
                        instanceManager,
                    ).runRecovery()
                } catch (e: Throwable) {
                    FileLogger.error("Startup recovery failed", e)
                    emptyList()
                }
                val persistedNotices = listOf(
                    LauncherConfigStore.recoveryMessage,
                    instanceManager.recoveryMessage,
                    runCatching { OtaSwap.confirmRunning() }
                        .onFailure { FileLogger.error("OTA confirmation failed", it) }
                        .getOrNull(),
                )
                val notices = persistedNotices.filterNotNull() + recovery
                if (notices.isNotEmpty()) {
                    showUiNotice(notices.joinToString(". "))
                }
                LauncherConfigStore.clearRecoveryMessage()
                instanceManager.clearRecoveryMessage()

                _startup.value = StartupState(progress = 0.7f, statusMessage = "Чтение сборок…")
                val cached = JavaDiscovery.loadDiskCache()
                if (cached.isNotEmpty()) {
                    javaDiscoveryCache.set(cached)
                }

                FileLogger.info("Bootstrap: core data ready (${instanceManager.instances.size} instances)")
                loaded
            }

            // Keep the splash on screen for a minimum time unless motion is reduced.
            val minSplashMs = when {
                initialConfig.ui.reduceMotion -> 0L
                initialConfig.onboardingComplete -> 300L
                else -> 400L
            }
            val elapsed = System.currentTimeMillis() - bootStart
            if (elapsed < minSplashMs) delay(minSplashMs - elapsed)

            serviceScope.launch(Dispatchers.IO) {
                FileLogger.info("Bootstrap: background init")
                val t0 = System.currentTimeMillis()

                val instances = instanceManager.instances
                coroutineScope(LauncherServiceAaClosure(this@LauncherService, initialConfig, instances))

                refreshReadiness()
                if (initialConfig.onboardingComplete && !_readiness.value.isNotReady) {
                    startBackgroundPrewarm()
                }
                FileLogger.info("Bootstrap: background init complete in ${System.currentTimeMillis() - t0} ms")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Exception) {
            FileLogger.error("Startup bootstrap failed", t)
        } finally {
            _startup.value = StartupState(true, 1f, "")
        }
    }

    suspend fun refreshLauncherUpdate() {
        catalog.refreshServerStatus()
        syncLauncherUpdateReady()
        maybeStartBackgroundUpdateDownload()
    }

    companion object
}
