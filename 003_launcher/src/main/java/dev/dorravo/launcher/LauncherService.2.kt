package dev.dorravo.launcher

import dev.dorravo.launcher.auth.AccountType
import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.auth.LauncherAccountStore
import dev.dorravo.launcher.auth.SavedLoginStore
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.config.LauncherConfigStore
import dev.dorravo.launcher.config.UiConfig
import dev.dorravo.launcher.diagnostics.DiagnosticsReportBuilder
import dev.dorravo.launcher.diagnostics.DiagnosticsUploader
import dev.dorravo.launcher.errors.LauncherScreenError
import dev.dorravo.launcher.errors.ScreenErrorMapper
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.modrinth.ModrinthVersionDetail
import dev.dorravo.launcher.preflight.ReadinessState
import dev.dorravo.launcher.session.AuthSessionManager
import dev.dorravo.launcher.session.ContentScanCache
import dev.dorravo.launcher.session.LauncherStateStore
import dev.dorravo.launcher.storage.ExceptionUtils
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LauncherService {

    private val accountStore = LauncherAccountStore
    internal val _config: MutableStateFlow<LauncherConfig>
    private val _uiPreview: MutableStateFlow<UiConfig?>
    private val _displayUi: MutableStateFlow<UiConfig>
    internal val _statusMessage: MutableStateFlow<String>
    private val _screenError: MutableStateFlow<LauncherScreenError?>
    internal val serviceScope: CoroutineScope
    private lateinit var auth: AuthSessionManager
    internal lateinit var catalog: LauncherStateStore
    internal lateinit var content: ContentScanCache
    private val liveLog: StateFlow<List<String>>
    val modrinthPackUpdates: StateFlow<Map<String, ModrinthVersionDetail>>
    val launcherUpdateReady: StateFlow<Boolean>
    val launcherUpdatePreparing: StateFlow<Boolean>
    val requestExitForUpdate: StateFlow<Boolean>
    val busyCancelable: StateFlow<Boolean>
    private val cancelableBusyJobs = ConcurrentHashMap<Long, Job>()
    val startup: StateFlow<StartupState>
    val readiness: StateFlow<ReadinessState>
    private var prewarmJob: Job? = null

    public val playerProfileLoading get() = auth.loading
    public val playerProfileError: StateFlow<String?> get() = auth.statusMessage
    public val serverStatus get() = catalog.serverStatus
    public val serverStatusRefreshing get() = catalog.serverRefreshing
    public val cachedModpackManifest get() = catalog.modpackManifest
    public val cachedModpackUpdates get() = catalog.modpackUpdates
    public val newsItems get() = catalog.launcherNews
    public val promoItem get() = catalog.launcherPromo
    public val launcherUpdate get() = catalog.launcherUpdate
    public val contentEnriching get() = content.isLoading

    public var windowFocused: Boolean
        get() = catalog.isVisible
        set(value) = catalog.setVisible(value)
    public var serverStatusPollingTabActive: Boolean
        get() = catalog.isFocused
        set(value) = catalog.setFocused(value)

    /** Текущий интервал между проверками статуса сервера. */
    fun serverStatusPollIntervalMs(): Long = catalog.pollInterval

    /** Текущий интервал между проверками обновлений лаунчера. */
    fun launcherUpdatePollIntervalMs(): Long = catalog.updateInterval


    fun shouldPollServerStatus(): Boolean = catalog.isActivelyFocused

    fun isModpackCatalogFresh(): Boolean = catalog.isModpackCacheFresh

    fun describeError(error: Throwable): String = buildString {
        append(FileLogger.formatThrowable(error)).append('\n')
        append(error.stackTraceToString())
    }

    fun logsDirectoryPath(): String = LauncherPaths.logsDir.toAbsolutePath().toString()

    fun buildDiagnosticsReport(): String {
        val cfg = _config.value
        val java = resolveJava(cfg)
        return DiagnosticsReportBuilder.buildReport(cfg, accountStore.account, preferredLaunchInstance(), gameProcess.value, java?.path?.toString(), liveLog.value)
    }

    fun reportError(context: String, error: Throwable) {
        if (ExceptionUtils.isCancellation(error)) return
        FileLogger.error(context, error)
        _screenError.value = ScreenErrorMapper.describe(context, error)
        // Категория диагностики определяется по тексту контекста ошибки.
        val scope = when {
            context.contains("install", ignoreCase = true) || context.contains("установ", ignoreCase = true) -> "install"
            context.contains("update", ignoreCase = true) || context.contains("обнов", ignoreCase = true) -> "update"
            else -> "launcher"
        }
        DiagnosticsUploader.reportDiagnostics(
            scope = scope,
            action = context.take(64),
            message = error.message ?: context,
            trace = error.stackTraceToString()
        )
    }

    fun clearError() {
        _screenError.value = null
    }

    fun clearStatusMessage() {
        _statusMessage.value = ""
    }

    fun reloadConfig() {
        _config.value = LauncherConfigStore.loadConfig()
        syncDisplayUi()
    }

    fun saveConfig(config: LauncherConfig) {
        LauncherConfigStore.saveConfig(config)
        _uiPreview.value = null
        val configChanged = _config.value != config
        if (configChanged) {
            _config.value = config
        }
        syncDisplayUi()
        accountStore.syncFromConfig(config.account)
        if (!config.launch.backgroundPrewarm) {
            prewarmJob?.cancel()
            prewarmJob = null
            refreshReadiness()
        }
    }

    /** Живой просмотр темы без записи на диск и без пересохранения настроек. */
    fun previewUi(ui: UiConfig) {
        if (_uiPreview.value == ui) return
        _uiPreview.value = ui
        _displayUi.value = ui
    }

    fun clearUiPreview() {
        if (_uiPreview.value == null) return
        _uiPreview.value = null
        syncDisplayUi()
    }

    private fun syncDisplayUi() {
        _displayUi.value = _uiPreview.value ?: _config.value.ui
    }

    /** Сохранить аккаунт лаунчера. */
    fun saveAccount(account: LauncherAccount) {
        accountStore.setAccount(account)
        saveConfig(_config.value.copy(account = account))
        if (account.type == AccountType.HORIZON) {
            serviceScope.launch { refreshPlayerProfile(force = true) }
            startBackgroundPrewarm()
        } else {
            clearPlayerProfile()
        }
    }

    /** Выйти из аккаунта Horizon. */
    fun logoutHorizonAccount() {
        SavedLoginStore.markMigrated()
        accountStore.account?.cabinetToken?.let { token ->
            val websiteUrl = _config.value.websiteUrl
            serviceScope.launch(block = ProfileCreationTask(websiteUrl, token))
        }
        clearPlayerProfile()
        accountStore.clearAccount()
        saveConfig(_config.value.copy(account = null))
    }

    /** Сбросить профиль игрока. */
    fun clearPlayerProfile() {
        auth.clearSession()
    }

    fun cancelBusyOperation() {
        cancelableBusyJobs.values.forEach { it.cancel() }
    }

    fun enqueueWork(errorContext: String, onSuccess: (() -> Unit)? = null, onFinished: (() -> Unit)? = null, block: suspend () -> Unit) {
        serviceScope.launch(block = GuardedLauncherTask(onFinished, block, onSuccess, this, errorContext))
    }

    fun launchInstanceAsync(instance: LauncherInstance) {
        enqueueWork("Launch ${instance.name}") {
            launchInstance(instance, auth.requireHorizonAccount())
        }
    }

    companion object

}
