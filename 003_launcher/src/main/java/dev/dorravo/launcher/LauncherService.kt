/*
 * Keeps the launcher's UI-facing state in MutableStateFlows and runs the user workflows by handing
 * work to collaborators built in the init block: sign-in, Java discovery and download, instance
 * install, repair and launch, pack queues and launcher self-update. Collaborators get settings,
 * the download engine and Java lookups through lambdas, so they always see the current _config
 * value. They report back through onInstallStatus and through the engine's progress callback,
 * which is throttled before it reaches _progress and the live instance operation. User-facing work
 * runs in serviceScope, mostly inside runBusy, which counts nesting, toggles isBusy and registers
 * cancelable jobs; runBackground and the background counter track work that must not lock the UI.
 * runStartupBootstrap is meant to run first, loading config, account, instance index, notices and
 * the Java disk cache, and close cancels the scope and drops the cached engine.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.auth.AccountType
import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.auth.LauncherAccountStore
import dev.dorravo.launcher.auth.LauncherCaptchaResponse
import dev.dorravo.launcher.auth.PasswordResetStartResponse
import dev.dorravo.launcher.auth.PasswordResetStatusResponse
import dev.dorravo.launcher.auth.SavedLoginStore
import dev.dorravo.launcher.auth.TgSessionResponse
import dev.dorravo.launcher.config.JavaConfig
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.config.LauncherConfigStore
import dev.dorravo.launcher.config.StorageConfig
import dev.dorravo.launcher.config.UiConfig
import dev.dorravo.launcher.diagnostics.DiagnosticsReportBuilder
import dev.dorravo.launcher.diagnostics.DiagnosticsUploader
import dev.dorravo.launcher.download.DownloadProgress
import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.download.progressFraction
import dev.dorravo.launcher.errors.LauncherScreenError
import dev.dorravo.launcher.errors.ScreenErrorMapper
import dev.dorravo.launcher.http.ApiClient
import dev.dorravo.launcher.instance.ContentType
import dev.dorravo.launcher.instance.DisabledFiles
import dev.dorravo.launcher.instance.InstanceContentEntry
import dev.dorravo.launcher.instance.InstanceContentSummary
import dev.dorravo.launcher.instance.InstanceOperationState
import dev.dorravo.launcher.instance.InstanceRegistry
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.instance.ModDependencyLink
import dev.dorravo.launcher.java.JavaDiscovery
import dev.dorravo.launcher.java.JavaDiscoverySource
import dev.dorravo.launcher.java.JavaDownloader
import dev.dorravo.launcher.java.JavaInstallation
import dev.dorravo.launcher.java.JavaMajorStatus
import dev.dorravo.launcher.java.JavaRuntimeResolver
import dev.dorravo.launcher.java.MinecraftJavaRequirements
import dev.dorravo.launcher.launch.GameProcessState
import dev.dorravo.launcher.launch.LaunchSettings
import dev.dorravo.launcher.loader.LoaderType
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.logging.LiveLog
import dev.dorravo.launcher.modrinth.ModrinthApi
import dev.dorravo.launcher.modrinth.ModrinthApiClient
import dev.dorravo.launcher.modrinth.ModrinthInstallQueue
import dev.dorravo.launcher.modrinth.ModrinthInstallSource
import dev.dorravo.launcher.modrinth.ModrinthMetadataCache
import dev.dorravo.launcher.modrinth.ModrinthProject
import dev.dorravo.launcher.modrinth.ModrinthResolver
import dev.dorravo.launcher.modrinth.ModrinthSearchResult
import dev.dorravo.launcher.modrinth.ModrinthVersionDetail
import dev.dorravo.launcher.mrpack.ModpackInstaller
import dev.dorravo.launcher.mrpack.ModpackReader
import dev.dorravo.launcher.mrpack.MrpackInstaller
import dev.dorravo.launcher.mrpack.MrpackManager
import dev.dorravo.launcher.mrpack.PackRepairResult
import dev.dorravo.launcher.mrpack.applyToInstance
import dev.dorravo.launcher.preflight.ReadinessState
import dev.dorravo.launcher.profile.PlayerProfileSnapshot
import dev.dorravo.launcher.recovery.InterruptedOperationRecovery
import dev.dorravo.launcher.recovery.JournalStore
import dev.dorravo.launcher.session.AuthSessionManager
import dev.dorravo.launcher.session.ContentScanCache
import dev.dorravo.launcher.session.GameLauncher
import dev.dorravo.launcher.session.LaunchPreparer
import dev.dorravo.launcher.session.LauncherStateStore
import dev.dorravo.launcher.storage.ExceptionUtils
import dev.dorravo.launcher.update.LauncherPromoClient
import dev.dorravo.launcher.update.LauncherPromoItem
import dev.dorravo.launcher.update.LauncherUpdateInfo
import dev.dorravo.launcher.update.LauncherUpdateOrchestrator
import dev.dorravo.launcher.update.LauncherUpdateService
import dev.dorravo.launcher.update.ModpackUpdateService
import dev.dorravo.launcher.update.OtaSwap
import dev.dorravo.launcher.update.PackInstallQueue
import dev.dorravo.launcher.update.PendingUpdate
import dev.dorravo.launcher.update.PendingUpdateStore
import dev.dorravo.launcher.update.RemoteModpack
import dev.dorravo.launcher.version.FabricLoaderVersionInfo
import dev.dorravo.launcher.version.LoaderVersionCatalog
import dev.dorravo.launcher.version.VersionCatalogService
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Façade de l'état UI et des workflows : expose des StateFlow à l'UI et délègue à des
 * collaborateurs (session, état du launcher, scan de contenu, préparation, lancement).
 *
 * Les coroutines internes tournent sous [serviceScope] (`SupervisorJob + Dispatchers.Default`).
 */
class LauncherService(
    private val mcVersion: String = "26.3",
    private val fabricLoader: String = "0.19.5",
) {
    /**
     * Holds the signed-in account; the auth manager, the diagnostics provider and saveConfig
     * (through syncFromConfig) all read or update this same store.
     */
    val accountStore: LauncherAccountStore = LauncherAccountStore()
    /**
     * One registry shared by the catalog, content, install and launch collaborators; instances
     * re-exposes its flow so the UI reads instances without touching the registry.
     */
    val instanceManager: InstanceRegistry = InstanceRegistry()
    /** Instances connues. */
    val instances: StateFlow<List<LauncherInstance>> = instanceManager.instances

    /**
     * Source of truth for settings. Collaborators receive { _config.value } rather than a copy, so
     * a new value is seen by their next call; it is written by saveConfig, reloadConfig,
     * selectAccount and runStartupBootstrap.
     */
    internal val _config = MutableStateFlow(LauncherConfig())
    val config: StateFlow<LauncherConfig> = _config

    /** Aperçu UI temporaire : valeurs de l'interface non encore appliquées en config globale. */
    private val _uiPreview = MutableStateFlow<UiConfig?>(null)

    /** Thème affiché : initialisé depuis `config.ui`. */
    private val _displayUi = MutableStateFlow(_config.value.ui)
    /**
     * Emits the preview theme while one is set, otherwise config.ui; syncDisplayUi recomputes it
     * after config or preview changes.
     */
    val displayUi: StateFlow<UiConfig> = _displayUi.asStateFlow()

    /**
     * Latest download progress, or null when no bar should show; written by the throttled engine
     * callback, and cleared when the status text changes and when busy or background work ends.
     */
    private val _progress = MutableStateFlow<DownloadProgress?>(null)
    val progress: StateFlow<DownloadProgress?> = _progress
    /**
     * One status line shared by all workflows; parallel operations overwrite each other, so it
     * shows whichever wrote last.
     */
    internal val _statusMessage = MutableStateFlow("")
    val statusMessage: StateFlow<String> = _statusMessage

    /** Verrou anti-double-clic : vrai pendant une action bloquante. */
    private val _isBusy = MutableStateFlow(false)
    /**
     * Stays true while at least one runBusy call is in progress; busyDepth decides when it drops
     * back to false.
     */
    val isBusy: StateFlow<Boolean> = _isBusy

    /** Nombre de tâches longues en arrière-plan ; plusieurs peuvent tourner en parallèle. */
    private val _backgroundActivityCount = MutableStateFlow(0)
    /**
     * Raised by beginBackgroundActivity and lowered by endBackgroundActivity, which never lets it
     * go below zero.
     */
    val backgroundActivityCount: StateFlow<Int> = _backgroundActivityCount
    /** Opération en cours sur une instance : détail live. */
    private val _instanceOperation = MutableStateFlow<InstanceOperationState?>(null)
    /**
     * Only one operation is tracked at a time: beginInstanceOperation replaces whatever is there,
     * and endInstanceOperation clears it only for the matching instance id.
     */
    val instanceOperation: StateFlow<InstanceOperationState?> = _instanceOperation.asStateFlow()
    /** Verrou d'opération instance. */
    private val _instanceOperationActive = MutableStateFlow(false)
    /**
     * Written together with _instanceOperation in beginInstanceOperation and endInstanceOperation,
     * so both change as a pair.
     */
    val instanceOperationActive: StateFlow<Boolean> = _instanceOperationActive.asStateFlow()
    /** Drag & drop OS d'un `.mrpack` en cours. */
    private val _mrpackDragActive = MutableStateFlow(false)
    val mrpackDragActive: StateFlow<Boolean> = _mrpackDragActive
    /** Dernier incident UI inline. */
    private val _screenError = MutableStateFlow<LauncherScreenError?>(null)
    /**
     * Set by reportError with the mapped description of the failure; cleared only by clearError.
     */
    val screenError: StateFlow<LauncherScreenError?> = _screenError
    /** Notification discrète, non modale, identifiée par un compteur. */
    private val _uiNotice = MutableStateFlow<Pair<Long, String>?>(null)
    /**
     * The Long is a per-notice id, so the same message shown twice still emits, because StateFlow
     * drops a value equal to the current one: showing "Saved" twice yields (1, "Saved") then (2,
     * "Saved").
     */
    val uiNotice: StateFlow<Pair<Long, String>?> = _uiNotice
    private var uiNoticeId: Long = 0L
    /**
     * Pre-increments the counter, so the first notice gets id 1 and no notice has id 0.
     */
    fun showUiNotice(message: String) { _uiNotice.value = ++uiNoticeId to message }
    /**
     * Clears only while the id still matches, so dismissing notice 1 after notice 2 replaced it
     * leaves notice 2 on screen.
     */
    fun clearUiNotice(id: Long) {
        if (_uiNotice.value?.first == id) _uiNotice.value = null
    }

    /** Onglet de navigation actif. */
    var activeNavTab: String = "Home"

    /** Moteur de téléchargement partagé et ses réglages (parallélisme, bande passante). */
    private var engine: FileDownloader? = null
    /**
     * Settings the cached engine was built with; engine() compares them with the current config to
     * decide whether to build a new one.
     */
    private var engineParallelism: Int? = null
    private var engineBandwidthMbps: Int? = null

    /**
     * SupervisorJob keeps one failing child (prewarm, queues, update download) from cancelling the
     * others; Dispatchers.Default is the base, with IO and Main switched in where needed, and
     * close cancels the whole scope.
     */
    internal val serviceScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Collaborateurs, créés dans le bloc init. */
    private lateinit var auth: AuthSessionManager
    /**
     * Assigned in init before any public method can run; reading one of these before construction
     * finishes throws UninitializedPropertyAccessException.
     */
    internal lateinit var catalog: LauncherStateStore
    internal lateinit var content: ContentScanCache

    /**
     * install has to be assigned before launch, because GameLauncher takes it as a constructor
     * argument.
     */
    internal lateinit var install: LaunchPreparer

    private lateinit var launch: GameLauncher
    private lateinit var modrinthInstallQueue: ModrinthInstallQueue
    private lateinit var packInstallQueue: PackInstallQueue

    /** Lignes du journal en direct. */
    val liveLog: StateFlow<List<String>> = LiveLog.lines

    /** Client Modrinth avec cache de métadonnées. */
    private val modrinthClient: ModrinthApi = ModrinthMetadataCache(ModrinthApiClient())
    private val versionCatalog: VersionCatalogService = VersionCatalogService()
    /**
     * The loader catalog is built on versionCatalog and receives serviceScope, so any work it
     * starts in that scope ends with close.
     */
    private val loaderVersionCatalog: LoaderVersionCatalog = LoaderVersionCatalog(versionCatalog, serviceScope)
    /** Révision du catalogue des versions de loader. */
    val loaderVersionCatalogRevision: StateFlow<Int> = loaderVersionCatalog.revision
    /**
     * Keyed by instance id; refreshModrinthPackUpdates replaces the whole map on each run, so
     * packs that are no longer outdated drop out.
     */
    internal val _modrinthPackUpdates = MutableStateFlow<Map<String, ModrinthVersionDetail>>(emptyMap())
    val modrinthPackUpdates: StateFlow<Map<String, ModrinthVersionDetail>> = _modrinthPackUpdates.asStateFlow()
    /**
     * True once a pending launcher update is stored and ready to apply; set by the download paths
     * and by syncLauncherUpdateReady.
     */
    private val _launcherUpdateReady = MutableStateFlow(false)
    val launcherUpdateReady: StateFlow<Boolean> = _launcherUpdateReady
    /**
     * Guards against two concurrent update downloads: maybeStartBackgroundUpdateDownload claims it
     * with compareAndSet, and it and applyLauncherUpdateAsync both reset it in finally.
     */
    private val _launcherUpdatePreparing = MutableStateFlow(false)
    val launcherUpdatePreparing: StateFlow<Boolean> = _launcherUpdatePreparing
    /**
     * Raised only after the finalize process has been spawned, as the signal for the UI to exit.
     */
    private val _requestExitForUpdate = MutableStateFlow(false)
    val requestExitForUpdate: StateFlow<Boolean> = _requestExitForUpdate

    /**
     * Mirrors whether cancelableBusyJobs is non-empty; recomputed each time a busy call registers
     * or unregisters.
     */
    private val _busyCancelable = MutableStateFlow(false)
    /** Vrai pendant une opération annulable. */
    val busyCancelable: StateFlow<Boolean> = _busyCancelable
    /**
     * Nesting depth of runBusy: a busy call inside another, as importMrpackUrl calling
     * importMrpack, reaches 2, and isBusy falls only when it returns to 0.
     */
    private val busyDepth = AtomicInteger(0)
    /**
     * Gives each runBusy call its own key, so nested or parallel calls each remove only their own
     * job from cancelableBusyJobs.
     */
    private val busyOperationIds = AtomicLong(0L)
    /**
     * Jobs of the coroutines that called runBusy with cancelable true; cancelBusyOperation cancels
     * all of them.
     */
    private val cancelableBusyJobs = ConcurrentHashMap<Long, Job>()

    /** État du splash de démarrage. */
    private val _startup = MutableStateFlow(StartupState())
    /**
     * Splash progress; runStartupBootstrap moves it through 0.35 and 0.7 and always ends with it
     * marked complete at 1.
     */
    val startup: StateFlow<StartupState> = _startup

    private val _readiness = MutableStateFlow(ReadinessState())
    /**
     * Snapshot from install.buildLaunchConfig plus whether prewarm is active; refreshReadiness is
     * the usual writer.
     */
    val readiness: StateFlow<ReadinessState> = _readiness
    /**
     * At most one prewarm job: startBackgroundPrewarm returns while it is active, and saveConfig
     * and close cancel it.
     */
    private var prewarmJob: Job? = null
    /**
     * Makes runStartupBootstrap run once; later calls return at once.
     */
    private var bootstrapStarted = false
    /** Cache des installations Java découvertes. */
    internal val javaDiscoveryCache = AtomicReference<List<JavaInstallation>>(emptyList())
    /**
     * Handle of the running full Java discovery; refreshJavaDiscoveryCache checks it so a call
     * during an active run starts nothing. The result replaces javaDiscoveryCache, an
     * AtomicReference because discovery writes it from IO threads while resolvers read it from any
     * thread.
     */
    private var javaDiscoveryRefreshJob: Job? = null

    /**
     * Builds the collaborators in dependency order; the lambdas passed in read _config, engine()
     * and the Java resolvers when called, not now. The diagnostics providers are lambdas too, so
     * each upload reads the current website URL, account and tooling Java.
     */
    init {
        // Fournisseurs des diagnostics.
        DiagnosticsUploader.setProviders(
            base = { _config.value.websiteUrl },
            account = { accountStore.getAccount() },
            javaHint = { resolveJavaForTooling()?.path?.toString() },
        )

        // selectAccount is passed so the auth manager can persist an account it picks; that helper
        // writes the config directly instead of through saveConfig.
        auth = AuthSessionManager(accountStore, { _config.value }, ::selectAccount)

        // The website URL is passed as a lambda, so a URL changed in settings is used by the
        // catalog's next request.
        catalog = LauncherStateStore({ _config.value.websiteUrl }, instanceManager)
        content = ContentScanCache(instanceManager, modrinthClient, EngineReference(this))

        // Status from preparation goes through forwardInstallStatus into onInstallStatus, which
        // also updates a live instance operation; the engine is fetched per call so it follows
        // download settings, and the last lambda gives it refreshReadiness.
        install = LaunchPreparer(
            mcVersion,
            fabricLoader,
            instanceManager,
            { _config.value },
            { engine() },
            { resolveJavaForTooling() },
            ::javaForInstance,
            ::forwardInstallStatus,
            { refreshReadiness() })

        // GameLauncher gets serviceScope and saveLastInstanceId, so it can write lastInstanceId
        // through saveConfig.
        launch = GameLauncher(install, instanceManager, { _config.value }, ::javaForInstanceLaunch, serviceScope, ::saveLastInstanceId)

        // File d'installs Modrinth.
        modrinthInstallQueue = ModrinthInstallQueue(
            serviceScope,
            { req ->
                installFromModrinthQueued(
                    instance = req.instance,
                    projectId = req.projectId,
                    versionId = req.versionId,
                    type = req.category,
                    title = req.title,
                )
            },
            ::forwardContentError,
        )
        // The Modrinth content queue above runs each request through installFromModrinthQueued,
        // which is background work and leaves isBusy alone; this pack queue runs remote packs
        // through installRemotePack, which is busy, and both queues send failures to reportError.
        packInstallQueue = PackInstallQueue(
            serviceScope,
            { pack -> installRemotePack(pack) },
            ::forwardError,
        )
    }

    /**
     * Throttle state for emitProgressIfNeeded; -1 means no fraction has been emitted yet, which
     * lets the next update pass. resetProgressThrottle restores both fields.
     */
    private var lastProgressEmitMs: Long = 0L
    private var lastProgressFraction: Float = -1f
    /**
     * Serializes prepareLauncherUpdateShared so a background download and a user-triggered apply
     * do not prepare the same update at the same time.
     */
    private val launcherUpdatePrepareLock = Mutex()

    /** Entrées de la file d'installs de packs. */
    val packInstallQueueEntries: StateFlow<List<PackInstallQueue.Entry>>
        get() = packInstallQueue.entries
    val modrinthInstallQueueIds: StateFlow<Set<String>>
        get() = modrinthInstallQueue.pendingIdsFlow

    /** État du processus de jeu. */
    val gameProcess: StateFlow<GameProcessState?> get() = launch.state
    /**
     * Builds a new service on every read, bound to the website URL at that moment; a caller that
     * keeps the instance keeps the old URL.
     */
    val modpackUpdates: ModpackUpdateService
        get() = ModpackUpdateService(_config.value.websiteUrl)
    /** Profil du joueur. */
    val playerProfile: StateFlow<PlayerProfileSnapshot?> get() = auth.profile


    // ── LauncherService.2.kt ──
    public val playerProfileLoading get() = auth.loading
    /**
     * Exposed as the profile error, but it is the auth manager's status message.
     */
    public val playerProfileError: StateFlow<String?> get() = auth.statusMessage
    public val serverStatus get() = catalog.serverStatus
    public val serverStatusRefreshing get() = catalog.serverRefreshing
    public val cachedModpackManifest get() = catalog.modpackManifest
    public val cachedModpackUpdates get() = catalog.modpackUpdates
    public val newsItems get() = catalog.launcherNews
    public val promoItem get() = catalog.launcherPromo
    public val launcherUpdate get() = catalog.launcherUpdate
    public val contentEnriching get() = content.isLoading

    /**
     * Window focus is stored as the catalog's visible flag, while the polling-tab flag below is
     * stored as its focused flag.
     */
    public var windowFocused: Boolean
        get() = catalog.isVisible()
        set(value) = catalog.setVisible(value)
    public var serverStatusPollingTabActive: Boolean
        get() = catalog.isFocused()
        set(value) = catalog.setFocused(value)

    /** Текущий интервал между проверками статуса сервера. */
    fun serverStatusPollIntervalMs(): Long = catalog.getPollInterval()

    /** Текущий интервал между проверками обновлений лаунчера. */
    fun launcherUpdatePollIntervalMs(): Long = catalog.getLauncherUpdateInterval()


    fun shouldPollServerStatus(): Boolean = catalog.isActivelyFocused()

    fun isModpackCatalogFresh(): Boolean = catalog.isModpackCacheFresh()

    /**
     * FileLogger's formatted summary on the first line, then the full stack trace including
     * causes.
     */
    fun describeError(error: Throwable): String = buildString {
        append(FileLogger.formatThrowable(error)).append('\n')
        append(error.stackTraceToString())
    }

    fun logsDirectoryPath(): String = LauncherPaths.logsDir.toAbsolutePath().toString()

    /**
     * Java is picked through the full resolveJava fallback chain; the report also gets the
     * account, preferred instance, game process and the current live log lines.
     */
    fun buildDiagnosticsReport(): String {
        val cfg = _config.value
        val java = resolveJava(cfg)
        return DiagnosticsReportBuilder.buildReport(cfg, accountStore.account, preferredLaunchInstance(), gameProcess.value, java?.path?.toString(), liveLog.value)
    }

    /**
     * Cancellations return early, so a cancelled operation shows no error and uploads nothing; any
     * other failure is logged, shown as the inline screen error and uploaded.
     */
    fun reportError(context: String, error: Throwable) {
        if (ExceptionUtils.isCancellation(error)) return
        FileLogger.error(context, error)
        _screenError.value = ScreenErrorMapper.describe(context, error)
        // Категория диагностики определяется по тексту контекста ошибки.
        val scope = when {
            // The diagnostic scope comes from English or Russian keywords; install is tested
            // first, so "Update install" maps to install, and a context with neither keyword maps
            // to launcher.
            context.contains("install", ignoreCase = true) || context.contains("установ", ignoreCase = true) -> "install"
            context.contains("update", ignoreCase = true) || context.contains("обнов", ignoreCase = true) -> "update"
            else -> "launcher"
        }
        // The action is capped at 64 characters; an exception without a message is reported with
        // the context as its message.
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

    /**
     * Replaces the in-memory config with the file on disk; an active theme preview stays on screen
     * because syncDisplayUi prefers it.
     */
    fun reloadConfig() {
        _config.value = LauncherConfigStore.loadConfig()
        syncDisplayUi()
    }

    /**
     * Writes to disk before publishing, then drops any preview so the saved theme is shown.
     */
    fun saveConfig(config: LauncherConfig) {
        LauncherConfigStore.saveConfig(config)
        _uiPreview.value = null
        val configChanged = _config.value != config
        // An unchanged config is not reassigned; StateFlow would not emit an equal value anyway.
        if (configChanged) {
            _config.value = config
        }
        syncDisplayUi()
        // Keeps accountStore matching the account in the saved config, including null after
        // logout.
        accountStore.syncFromConfig(config.account)
        // With prewarm switched off, a running prewarm is cancelled and readiness refreshed so its
        // prewarmActive flag clears.
        if (!config.launch.backgroundPrewarm) {
            prewarmJob?.cancel()
            prewarmJob = null
            refreshReadiness()
        }
    }

    /** Живой просмотр темы без записи на диск и без пересохранения настроек. */
    fun previewUi(ui: UiConfig) {
        // The same preview again is ignored; a preview is shown at once but written nowhere until
        // saveConfig.
        if (_uiPreview.value == ui) return
        _uiPreview.value = ui
        _displayUi.value = ui
    }

    fun clearUiPreview() {
        // With no preview active there is nothing to restore; otherwise the display falls back to
        // config.ui.
        if (_uiPreview.value == null) return
        _uiPreview.value = null
        syncDisplayUi()
    }

    private fun syncDisplayUi() {
        _displayUi.value = _uiPreview.value ?: _config.value.ui
    }

    /** Сохранить аккаунт лаунчера. */
    fun saveAccount(account: LauncherAccount) {
        // The store is set first and saveConfig then syncs it again from the copy written to disk.
        // Only a HORIZON account triggers a forced profile fetch and prewarm; any other type
        // clears the loaded profile.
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
        // The cabinet token is read and handed to ProfileCreationTask, with the current website
        // URL, before clearAccount runs, because accountStore no longer holds it afterwards.
        accountStore.account?.cabinetToken?.let { token ->
            val websiteUrl = _config.value.websiteUrl
            serviceScope.launch(block = ProfileCreationTask(websiteUrl, token))
        }
        clearPlayerProfile()
        accountStore.clearAccount()
        // Saving a null account also makes saveConfig call syncFromConfig with null.
        saveConfig(_config.value.copy(account = null))
    }

    /** Сбросить профиль игрока. */
    fun clearPlayerProfile() {
        auth.clearSession()
    }

    fun cancelBusyOperation() {
        // Cancels the calling coroutines of all cancelable runBusy calls, which ends each whole
        // enqueued task, not only its busy block; runBusy then shows the cancelled status and
        // rethrows.
        cancelableBusyJobs.values.forEach { it.cancel() }
    }

    fun enqueueWork(label: String, onSuccess: (() -> Unit)? = null, onFinished: (() -> Unit)? = null, block: suspend () -> Unit) {
        // Fire-and-forget: the task is launched in serviceScope with the label and both callbacks
        // handed to GuardedLauncherTask, and this method returns before the work runs.
        serviceScope.launch(block = GuardedLauncherTask(onFinished, block, onSuccess, this, label))
    }

    fun launchInstanceAsync(instance: LauncherInstance) {
        enqueueWork("Launch ${instance.name}") {
            // The account is required inside the task, so a missing HORIZON account fails the
            // queued work rather than this call.
            launchInstance(instance, auth.requireHorizonAccount())
        }
    }

    // ── LauncherService.3.kt ──
    fun launchPreferredAsync() {
        // The instance to launch is chosen by launch.selectInstance when the task runs, not when
        // it is queued.
        enqueueWork(
            label = "Launch Minecraft",
            block = { launchPreferred() },
        )
    }

    fun installFromModrinthAsync(
        instance: LauncherInstance,
        projectId: String,
        versionId: String?,
        category: ContentType,
        displayName: String? = null,
        onSuccess: ((InstanceContentSummary) -> Unit)? = null,
    ) {
        // Goes through the Modrinth queue instead of enqueueWork, so it runs via runBackground and
        // does not set isBusy; without a display name the project id is used as the title.
        modrinthInstallQueue.enqueue(
            ModrinthInstallQueue.ModrinthInstallRequest(
                instance = instance,
                projectId = projectId,
                versionId = versionId,
                category = category,
                title = displayName ?: projectId,
                onSuccess = onSuccess,
            ),
        )
    }

    fun createBlankInstanceAsync(
        name: String,
        mcVersion: String,
        loaderType: LoaderType,
        loaderVersion: String?,
        onSuccess: () -> Unit,
    ) {
        // onSuccess goes to the task wrapper; createBlankInstance itself runs under runBusy with
        // the trimmed name in its status.
        enqueueWork(
            label = "Create instance",
            onSuccess = onSuccess,
            block = {
                createBlankInstance(
                    name = name,
                    mcVersion = mcVersion,
                    loaderType = loaderType,
                    loaderVersion = loaderVersion,
                )
            },
        )
    }

    fun installRemotePackAsync(
        pack: RemoteModpack,
        onSuccess: (() -> Unit)? = null,
        onFinished: (() -> Unit)? = null,
    ): Boolean = packInstallQueue.enqueue(pack = pack, onSuccess = onSuccess, onFinished = onFinished)

    fun removeQueuedPackInstall(packId: String): Boolean = packInstallQueue.remove(packId)

    fun repairInstanceAsync(
        instance: LauncherInstance,
        onSummary: ((InstanceContentSummary) -> Unit)? = null,
        onFinished: (() -> Unit)? = null,
    ) {
        enqueueWork(
            label = "Repair pack ${instance.name}",
            onFinished = onFinished,
            block = {
                repairInstance(instance)
                // Rescan after the repair so the callback sees the current content
                val summary = scanInstanceContent(instance)
                if (onSummary != null) {
                    // The callback runs on Dispatchers.Main.immediate through
                    // InstanceCallbackTask, so UI code receives the summary on the main thread;
                    // the queued work resumes after it returns.
                    withContext(Dispatchers.Main.immediate, InstanceCallbackTask(onSummary, summary))
                }
            },
        )
    }

    fun updatePackAndContentAsync(
        instance: LauncherInstance,
        packUpdate: RemoteModpack?,
        updateContent: Boolean,
        onSummary: ((InstanceContentSummary) -> Unit)? = null,
        onFinished: (() -> Unit)? = null,
    ) {
        // InstallAndScanTask receives the service, the optional pack update and the updateContent
        // flag; onFinished goes to the task wrapper.
        enqueueWork(
            label = "Update ${instance.name}",
            onFinished = onFinished,
            block = { InstallAndScanTask(packUpdate, this, instance, updateContent, onSummary).run() },
        )
    }

    fun installMissingDependencyAsync(
        instance: LauncherInstance,
        link: ModDependencyLink,
        onSummary: ((InstanceContentSummary) -> Unit)? = null,
        onFinished: (() -> Unit)? = null,
    ) {
        enqueueWork(
            label = "Install ${link.label}",
            onFinished = onFinished,
            block = {
                val summary = installMissingDependency(instance, link)
                if (onSummary != null) {
                    // Delivered on the main dispatcher through CallbackInvoker, like the other
                    // summary callbacks.
                    withContext(Dispatchers.Main.immediate, CallbackInvoker(onSummary, summary))
                }
            },
        )
    }

    fun updateContentEntryAsync(
        instance: LauncherInstance,
        entry: InstanceContentEntry,
        versionId: String? = null,
        onSummary: ((InstanceContentSummary) -> Unit)? = null,
        onFinished: (() -> Unit)? = null,
    ) {
        // updateContentEntry runs under runBusy, so the update shows as busy until it returns; the
        // summary is then passed to onSummary on the main thread.
        enqueueWork(
            label = "Update ${entry.name}",
            onFinished = onFinished,
            block = {
                val summary = updateContentEntry(instance, entry, versionId)
                if (onSummary != null) {
                    withContext(Dispatchers.Main.immediate) { onSummary(summary) }
                }
            },
        )
    }

    suspend fun refreshPlayerProfile(force: Boolean = false) {
        auth.refreshProfile(force)
    }

    fun isServerAuthenticated(): Boolean = auth.isHorizonAccount()

    suspend fun loginWithPassword(
        username: String?,
        password: String?,
    ): LauncherAccount {
        // Null credentials become empty strings, leaving validation to the auth manager; prewarm
        // starts only for a HORIZON account.
        val account = auth.loginWithPassword(username.orEmpty(), password.orEmpty())
        if (account.type == AccountType.HORIZON) {
            startBackgroundPrewarm()
        }
        return account
    }

    // ── LauncherService.4.kt ──
    suspend fun fetchCaptcha(): LauncherCaptchaResponse =
        auth.fetchCaptcha()

    suspend fun registerWithPassword(
        username: String,
        password: String,
        captchaId: String,
        captchaAnswer: String,
    ): LauncherAccount = auth.loginWithCaptchaChallenge(username, password, captchaId, captchaAnswer).also {
        // Prewarm starts only for HORIZON accounts, as in loginWithPassword.
        if (it.type == AccountType.HORIZON) startBackgroundPrewarm()
    }

    /**
     * Telegram and reset-code sign-ins start prewarm for whatever account comes back;
     * startBackgroundPrewarm itself returns early when prewarm is disabled or the launcher is
     * already ready.
     */
    suspend fun loginWithTelegramCode(code: String): LauncherAccount =
        auth.loginWithToken(code).also { startBackgroundPrewarm() }

    /**
     * Null while the link is not complete; prewarm starts only once an account is returned.
     */
    suspend fun completeTelegramLink(code: String): LauncherAccount? =
        auth.checkLinkStatus(code)?.also { startBackgroundPrewarm() }

    suspend fun startTgSession(mode: String, username: String? = null): TgSessionResponse =
        auth.createTgSession(mode, username)

    suspend fun startPasswordReset(username: String): PasswordResetStartResponse =
        auth.startPasswordReset(username)

    suspend fun pollPasswordReset(code: String): PasswordResetStatusResponse =
        auth.getPasswordResetStatus(code)

    suspend fun finishPasswordReset(code: String, password: String): LauncherAccount =
        auth.signInWithCode(code, password).also { startBackgroundPrewarm() }

    /**
     * Returns the URL produced by getCabinetUrl for the given password; nothing in the local
     * config changes.
     */
    suspend fun changePassword(password: String): String =
        auth.getCabinetUrl(password)

    suspend fun completeTgSession(code: String): LauncherAccount =
        auth.loginWithTelegram(code).also { startBackgroundPrewarm() }

    fun setPrimaryInstance(id: String) {
        // An unknown id throws IllegalStateException before anything is saved.
        instanceManager.findInstance(id) ?: error("Сборка не найдена")
        saveConfig(_config.value.copy(lastInstanceId = id))
    }

    /**
     * Returns the cache when it has entries. With an empty cache it starts a background full
     * discovery and returns the quick result merged with the still-empty cache, so the first call
     * can list fewer runtimes than later ones.
     */
    fun discoverJava(): List<JavaInstallation> {
        val cached = javaDiscoveryCache.get()
        if (cached.isNotEmpty()) {
            return cached
        }
        refreshJavaDiscoveryCache()
        return availableJavaInstallations()
    }

    /**
     * Partial lists go to onPartial as phases finish; the final list replaces the cache instead of
     * being merged into it.
     */
    suspend fun discoverJavaPhased(
        onPartial: (List<JavaInstallation>) -> Unit = {},
    ): List<JavaInstallation> = JavaDiscovery.discoverPhased(_config.value.java, LauncherPaths.javaDir, onPartial).also {
        javaDiscoveryCache.set(it)
    }

    /**
     * Quick discovery of configured paths and the launcher's Java directory merged with the cache;
     * the resolvers below all start from it, so configured runtimes are found even before full
     * discovery has run.
     */
    private fun availableJavaInstallations(): List<JavaInstallation> =
        JavaDiscovery.mergeInstallations(
            JavaDiscovery.discoverQuick(_config.value.java, LauncherPaths.javaDir),
            javaDiscoveryCache.get(),
        )

    // Does nothing while a previous refresh is still running.
    fun refreshJavaDiscoveryCache() {
        val activeJob = javaDiscoveryRefreshJob
        // An active refresh is left running; a finished or absent one is replaced by a new job.
        if (activeJob?.isActive == true) return
        javaDiscoveryRefreshJob = serviceScope.launch(Dispatchers.IO) {
            // A failed discovery is only logged and the previous cache stays; readiness is
            // refreshed only after a successful update.
            runCatching {
                javaDiscoveryCache.set(JavaDiscovery.discoverOrdered())
                refreshReadiness()
            }.onFailure { error ->
                FileLogger.error("Java discovery cache refresh", error)
            }
        }
    }

    fun resolveJavaForInstance(instance: LauncherInstance, config: LauncherConfig = _config.value): JavaInstallation? =
        JavaRuntimeResolver.resolveForInstance(
            instance = instance,
            config = config.java,
            discovered = availableJavaInstallations(),
        )

    fun resolveJavaForMajor(major: Int, config: LauncherConfig = _config.value): JavaInstallation? =
        JavaRuntimeResolver.resolveForMajor(
            major = major,
            config = config.java,
            discovered = availableJavaInstallations(),
        )

    // ── LauncherService.5.kt ──
  suspend fun findJavaForMajor(major: Int): JavaInstallation? = withContext(Dispatchers.IO) {
    // A match among known installations returns at once; otherwise discovery runs only until the
    // requested major shows up.
    resolveJavaForMajor(major)?.let { return@withContext it }
    val discovered = JavaDiscovery.discoverUntilMajor(
      major,
      _config.value.java,
      LauncherPaths.javaDir,
    )
    // New finds are merged into the cache instead of replacing it, then resolution is retried; the
    // result is still null when no such major exists.
    javaDiscoveryCache.set(
      JavaDiscovery.mergeInstallations(javaDiscoveryCache.get(), discovered)
    )
    resolveJavaForMajor(major)
  }

  fun resolveJavaForTooling(config: LauncherConfig = _config.value): JavaInstallation? =
    JavaRuntimeResolver.resolveForTooling(
      config.java,
      availableJavaInstallations(),
    )

  fun listJavaMajorStatuses(discovered: List<JavaInstallation>? = null): List<JavaMajorStatus> {
    // Uses the given list or falls back to quick-plus-cached discovery; one status per entry of
    // KNOWN_MAJORS, in that list's order, marking the majors the current instances need.
    val list = discovered ?: availableJavaInstallations()
    val cfg = _config.value
    val required = JavaRuntimeResolver.requiredMajorsForInstances(instanceManager.currentInstances)
    return MinecraftJavaRequirements.KNOWN_MAJORS.map { major ->
      JavaMajorStatus(
        major = major,
        resolved = JavaRuntimeResolver.resolveForMajor(major, cfg.java, list),
        hasDownloadPackage = MinecraftJavaRequirements.hasDownloadPackage(major),
        isRequiredByInstances = major in required,
      )
    }
  }

  fun resolveJava(config: LauncherConfig = _config.value): JavaInstallation? {
    // Fast path without heavy discovery.
    resolveJavaQuick(config)?.let { return it }
    // Next, the first of 25, 21 and 17 that resolves, tried in that order, wins: with only 17 and
    // 21 installed, 21 is returned.
    for (major in intArrayOf(25, 21, 17)) {
      JavaRuntimeResolver.resolveForMajor(major, config.java, availableJavaInstallations())?.let { return it }
    }
    // Last resort is the best installation by compareInstallations, or null when none is known.
    return availableJavaInstallations()
      .minWithOrNull(JavaDiscoverySource.compareInstallations())
  }

  /** Quick Java resolution: configured paths and the launcher's Java directory only. */
  fun resolveJavaQuick(config: LauncherConfig = _config.value): JavaInstallation? =
    JavaDiscovery.discoverConfigured(config.java, LauncherPaths.javaDir).firstOrNull()

  suspend fun downloadManagedJava(major: Int, installDir: Path? = null): JavaInstallation {
    // The public entry runs as a cancelable busy operation; the internal variant has no busy
    // wrapper.
    return runBusy("Скачивание Java $major…") {
      downloadManagedJavaInternal(major, installDir)
    }
  }

  internal suspend fun downloadManagedJavaInternal(
    major: Int,
    installDir: Path? = null,
  ): JavaInstallation {
    // A custom install dir gets a jre-<major> subfolder, e.g. major 21 with /data/java becomes
    // /data/java/jre-21; without one, LauncherPaths.jreDir(major) is used.
    val targetDir = installDir?.resolve("jre-$major") ?: LauncherPaths.jreDir(major)
    val install = JavaDownloader.downloadAndInstall(
      engine(),
      major,
      targetDir,
      { msg -> onInstallStatus(msg) },
    )
    val cfg = _config.value
    // managedMajors keeps its order with the new major appended once: [17] plus 21 gives [17, 21],
    // and [17, 21] plus 21 stays [17, 21].
    val managed = cfg.java.managedMajors.toMutableSet().apply { add(major) }
    saveConfig(
      cfg.copy(
        java = cfg.java.copy(
          managedByLauncher = true,
          managedMajors = managed.toList(),
        )
      )
    )
    // Reported through onInstallStatus, so a live instance operation shows the same phase.
    onInstallStatus("Java $major установлена")
    // Add to cache instead of full re-discovery.
    JavaDiscovery.invalidateCache()
    // The new installation is merged into the existing cache after JavaDiscovery's own cache has
    // been invalidated.
    javaDiscoveryCache.set(
      JavaDiscovery.mergeInstallations(javaDiscoveryCache.get(), listOf(install))
    )
    return install
  }

  suspend fun ensureJavaForInstance(instance: LauncherInstance) {
    // EnsureJavaTask runs on the IO dispatcher; this call suspends until it finishes.
    withContext(Dispatchers.IO, EnsureJavaTask(instance, this))
  }

  fun javaSourceLabel(install: JavaInstallation): String =
    JavaDiscoverySource.labelFor(install.source)

  fun setJavaPathOverride(major: Int, path: String?) {
    val cfg = _config.value
    val overrides = cfg.java.pathOverrides.toMutableMap()
    // Overrides are keyed by the major as a string; a null or blank path removes the entry, so
    // setJavaPathOverride(17, "") drops key "17".
    if (path.isNullOrBlank()) {
      overrides.remove(major.toString())
    } else {
      overrides[major.toString()] = path
    }
    saveConfig(cfg.copy(java = cfg.java.copy(pathOverrides = overrides)))
    // Both caches are emptied and a background rediscovery started, so until it completes the
    // resolvers rely on quick discovery alone.
    JavaDiscovery.invalidateCache()
    javaDiscoveryCache.set(emptyList())
    refreshJavaDiscoveryCache()
  }

  /** Use a user-picked Java root. */
  fun useExistingJava(javaHome: Path, major: Int? = null): JavaInstallation {
    // A folder without Java throws IllegalStateException.
    val installation = JavaDiscovery.probeJavaHome(javaHome)
      ?: error("В выбранной папке не найдена Java")
    // Without an explicit major the probed version is used, so the check can only fail when a
    // major is passed: a Java 17 home picked for major 21 throws IllegalArgumentException naming
    // both numbers.
    val targetMajor = major ?: installation.majorVersion
    if (installation.majorVersion != targetMajor) {
      require(false) {
        "Ожидалась Java $targetMajor, найдена ${installation.majorVersion}"
      }
    }
    // Stored as the path override for that major, which also resets the caches and starts
    // rediscovery.
    setJavaPathOverride(targetMajor, installation.path.toString())
    return installation
  }

  /**
   * A null path clears the setting; this and the two setters below only save the storage config.
   */
  fun setMinecraftMetaDir(path: Path?) {
    saveConfig(
      _config.value.copy(
        storage = _config.value.storage.copy(
          minecraftMetaDir = path?.toString(),
        )
      )
    )
  }

  fun setJavaInstallDir(path: Path?) {
    saveConfig(
      _config.value.copy(
        storage = _config.value.storage.copy(
          javaInstallDir = path?.toString(),
        )
      )
    )
  }

  fun setLauncherDataDir(path: Path?) {
    saveConfig(
      _config.value.copy(
        storage = _config.value.storage.copy(
          launcherDataDir = path?.toString(),
        )
      )
    )
  }

  fun setGameInstallDir(path: Path?) {
    // Refused once an instance with id "default" exists; the path is stored absolute and
    // normalized, so "games/../mc" becomes <working dir>/mc.
    val hasDefault = instanceManager.currentInstances.any { it.id == "default" }
    require(!hasDefault) {
      "Папку игры можно менять до установки сборок"
    }
    // Changing the game directory also resets the meta and Java directories to their defaults.
    saveConfig(
      _config.value.copy(
        storage = _config.value.storage.copy(
          gameInstallDir = path?.toAbsolutePath()?.normalize()?.toString(),
          minecraftMetaDir = null,
          javaInstallDir = null,
        )
      )
    )
    // After saving, the instance index is reloaded and readiness recomputed.
    instanceManager.loadIndex()
    refreshReadiness()
  }

  fun currentGameInstallDir(): Path = LauncherPaths.gameDir

  fun currentMetaDir(): Path = LauncherPaths.minecraftMetaDir

  /**
   * Both defaults sit under the game directory, as its meta and java subfolders.
   */
  fun defaultMetaDir(): Path = LauncherPaths.gameDir.resolve("meta")

  fun defaultJavaInstallDir(): Path = LauncherPaths.gameDir.resolve("java")

  fun isInstanceRuntimeReady(instance: LauncherInstance): Boolean = install.isInstalled(instance)

    // ── LauncherService.6.kt ──
    fun isInstanceOperationActive(instanceId: String): Boolean =
        _instanceOperation.value?.instanceId == instanceId

    internal fun onInstallStatus(message: String) {
        // A new message clears the progress bar so a finished step's numbers do not linger under
        // the next one; repeating the same message keeps it.
        if (_statusMessage.value != message) _progress.value = null
        _statusMessage.value = message
        // The live operation switches to the new phase and drops its progress unless the message
        // equals its current base phase; with no operation nothing changes.
        _instanceOperation.update { op ->
            if (op == null || op.phaseBase == message) op
            else op.copy(phase = message, phaseBase = message, progress = null)
        }
    }

    private fun onInstanceDownloadProgress(item: DownloadProgress) {
        // Each download update resets the operation's phase to its base text and replaces its
        // progress item.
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
        // Replaces any operation already shown, even one for another instance.
        _instanceOperation.value = InstanceOperationState(
            instanceId = instance.id,
            instanceName = instance.name,
            headline = headline,
            phase = initialPhase,
            phaseBase = initialPhase,
        )
        _instanceOperationActive.value = true
        // The status line starts at the first phase, so it and the operation begin in agreement.
        _statusMessage.value = initialPhase
    }

    internal fun endInstanceOperation(instanceId: String) {
        // Ignored for another instance's id, so an older operation ending late cannot close a
        // newer one.
        if (_instanceOperation.value?.instanceId != instanceId) return
        _instanceOperation.value = null
        _instanceOperationActive.value = false
    }

    internal suspend fun prepareInstanceRuntime(
        instance: LauncherInstance,
        headline: String,
        initialPhase: String = "Загрузка манифеста версий…",
    ) {
        beginInstanceOperation(instance, headline, initialPhase)
        // The finally block ends the operation and refreshes readiness even when resolveLaunch
        // throws.
        try {
            install.resolveLaunch(instance)
        } finally {
            endInstanceOperation(instance.id)
            refreshReadiness()
        }
    }

    fun refreshReadiness() {
        // Combines the install's launch-config state with whether the prewarm job is active right
        // now.
        _readiness.value = ReadinessState.withPrewarmActive(
            state = install.buildLaunchConfig(),
            prewarmActive = prewarmJob?.isActive == true,
        )
    }

    fun startBackgroundPrewarm() {
        // Readiness is recomputed first; prewarm is skipped when already ready, already running or
        // disabled in config.
        refreshReadiness()
        val state = _readiness.value
        if (state.isReady || prewarmJob?.isActive == true) return
        if (!_config.value.launch.backgroundPrewarm) return

        prewarmJob = serviceScope.launch(Dispatchers.IO) {
            // Waits 45 s before doing anything; cancellation during the delay ends the job.
            delay(45_000)
            if (!isActive) return@launch
            // Wait up to three minutes for the catalog before prewarming.
            var catalogWaitStartMs = 0L
            // Polls every 5 s until the catalog is loaded; the three-minute window starts at the
            // first failed check, so with a catalog that never loads the job stops about 45 s +
            // 180 s after starting.
            while (true) {
                if (catalog.isLoaded()) break
                if (catalogWaitStartMs == 0L) catalogWaitStartMs = System.currentTimeMillis()
                if (System.currentTimeMillis() - catalogWaitStartMs >= 180_000) return@launch
                delay(5_000)
            }
            // Readiness may have changed during the wait, e.g. through a manual install, so it is
            // checked again before downloading.
            refreshReadiness()
            if (_readiness.value.isReady) return@launch

            // Counted as background work, not busy, so prewarm downloads do not lock the UI.
            beginBackgroundActivity()
            // Publishes the readiness snapshot taken before the wait, marked as prewarm active.
            _readiness.value = ReadinessState.withPrewarmActive(state, prewarmActive = true)
            try {
                ensureMinecraftReadyInternal(showReadyMessage = false)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so disabling prewarm or closing the service stops the
                // job; other errors are only logged.
                throw error
            } catch (error: Exception) {
                if (!ExceptionUtils.isCancellation(error)) FileLogger.error("Background prewarm", error)
            } finally {
                // The counter is released and readiness refreshed whether prewarm succeeded,
                // failed or was cancelled.
                endBackgroundActivity()
                refreshReadiness()
            }
        }
    }

    internal fun beginBackgroundActivity() {
        _backgroundActivityCount.value += 1
    }

    internal fun endBackgroundActivity() {
        // Clamped at zero so an extra end cannot drive the counter negative.
        _backgroundActivityCount.value = (_backgroundActivityCount.value - 1).coerceAtLeast(0)
        // Progress is cleared only when no background task remains and no busy operation runs, so
        // a parallel busy download keeps its bar.
        if (_backgroundActivityCount.value == 0 && !_isBusy.value) {
            resetProgressThrottle()
            _progress.value = null
        }
    }

    /**
     * The public variant runs as busy with a status naming the constructor's mcVersion; prewarm
     * uses the internal one without a ready message.
     */
    suspend fun ensureMinecraftReady() = runBusy("Подготовка Minecraft $mcVersion…") {
        ensureMinecraftReadyInternal()
    }

    internal suspend fun ensureMinecraftReadyInternal(showReadyMessage: Boolean = true) {
        install.prepare(showReadyMessage)
    }

    /**
     * The default argument calls requireHorizonAccount first, so a launcher without a HORIZON
     * account fails before an instance is chosen.
     */
    suspend fun launchPreferred(account: LauncherAccount = auth.requireHorizonAccount()): Process {
        val instance = preferredLaunchInstance()
        return launchInstance(instance, account)
    }

    suspend fun launchDefault(account: LauncherAccount = auth.requireHorizonAccount()): Process =
        launchPreferred(account)

    fun ensureDefaultInstance(): LauncherInstance = install.defaultInstance()

    // ── LauncherService.7.kt ──
    private suspend fun <T> runBusy(
        initialStatus: String,
        cancelable: Boolean = true,
        block: suspend () -> T,
    ): T {
        // Each call takes a fresh id and, when cancelable and running in a coroutine with a Job,
        // registers that Job so cancelBusyOperation can reach it; progress and its throttle are
        // reset and the initial status shown.
        val operationId = busyOperationIds.incrementAndGet()
        val job = coroutineContext[Job]
        busyDepth.incrementAndGet()
        _isBusy.value = true
        if (cancelable && job != null) cancelableBusyJobs[operationId] = job
        _busyCancelable.value = cancelableBusyJobs.isNotEmpty()
        resetProgressThrottle()
        _progress.value = null
        _statusMessage.value = initialStatus
        return try {
            block()
        } catch (e: CancellationException) {
            // Cancellation shows the cancelled status and rethrows, so the caller's coroutine ends
            // as cancelled.
            _statusMessage.value = "Отменено"
            throw e
        } catch (e: Exception) {
            // Other failures are logged with the initial status as context and rethrown; showing
            // them is left to the caller.
            FileLogger.error(initialStatus, e)
            throw e
        } finally {
            // Only this call's job is unregistered; busy state and progress clear only when the
            // outermost call finishes.
            cancelableBusyJobs.remove(operationId)
            _busyCancelable.value = cancelableBusyJobs.isNotEmpty()
            if (busyDepth.decrementAndGet() <= 0) {
                // Forced back to 0 in case the depth went below zero.
                busyDepth.set(0)
                _isBusy.value = false
                resetProgressThrottle()
                _progress.value = null
            }
        }
    }

    /**
     * Unlike runBusy it leaves isBusy and cancellation alone; the prefix gets an ellipsis, so
     * "Установка «X»" becomes "Установка «X»…".
     */
    private suspend fun <T> runBackground(
        statusPrefix: String,
        block: suspend () -> T,
    ): T {
        beginBackgroundActivity()
        resetProgressThrottle()
        _statusMessage.value = "$statusPrefix…"
        return try {
            block()
        } finally {
            // Progress and its throttle are reset after the block whether it returned or threw.
            endBackgroundActivity()
            resetProgressThrottle()
            _progress.value = null
        }
    }

    suspend fun migrateJava(newPath: Path) {
        val current = _config.value
        // Files are moved only for a launcher-managed runtime with a stored path; otherwise only
        // the configured path changes.
        if (current.java.managedByLauncher && current.java.path != null) {
            val oldPath = java.nio.file.Paths.get(current.java.path)
            dev.dorravo.launcher.java.JavaDownloader.migrateManagedJava(oldPath, newPath)
        }

        // managedByLauncher is copied as it was, so migrating keeps the ownership flag.
        saveConfig(current.copy(
            java = current.java.copy(
                path = newPath.toString(),
                managedByLauncher = current.java.managedByLauncher,
            )
        ))
    }

    suspend fun importMrpack(mrpackPath: Path): LauncherInstance {
        // A manifest that cannot be read only costs the pack name in the status; the install still
        // runs.
        val label = runCatching { ModpackReader.readManifest(mrpackPath).name }.getOrNull()
        val initial = label?.let {
            packText("Установка «$it»…", "Installing “$it”…")
        } ?: packText("Установка сборки…", "Installing modpack…")
        return runBusy(initial) {
            // Minecraft is prepared before the pack files are installed; afterwards the content
            // cache, modpack update list and lastInstanceId follow the new instance.
            ensureMinecraftReadyInternal(showReadyMessage = false)
            val inst = installMrpackFiles(mrpackPath)
            content.invalidate(inst.id)
            catalog.recomputeModpackUpdates()
            _statusMessage.value = packText("«${inst.name}» установлена", "“${inst.name}” installed")
            saveConfig(_config.value.copy(lastInstanceId = inst.id))
            inst
        }
    }

    suspend fun installRemotePack(pack: RemoteModpack): LauncherInstance {
        return runBusy("Установка «${pack.name}»…") {
            // When an instance already came from this pack, the install is shown as that
            // instance's operation, which the finally block ends.
            val instance = instanceManager.currentInstances.firstOrNull { it.sourcePackId == pack.id }
            if (instance != null) {
                beginInstanceOperation(
                    instance = instance,
                    headline = "Обновление «${pack.name}»",
                    initialPhase = "Подготовка Minecraft…",
                )
            }
            try {
                installRemotePackInternal(pack)
            } finally {
                if (instance != null) endInstanceOperation(instance.id)
            }
        }
    }

    // ── LauncherService.8.kt ──
    // Pack files must not be touched while the game of that instance is running.
    private fun requireNotRunning(instanceId: String) {
        val process = gameProcess.value
        // Throws IllegalArgumentException only when the running process belongs to this instance;
        // other instances can change while a game runs.
        require(!(process != null && process.running && process.instanceId == instanceId)) {
            "Закройте игру перед обновлением или проверкой файлов сборки."
        }
    }

    private suspend fun installRemotePackInternal(pack: RemoteModpack): LauncherInstance {
        val existing = instanceManager.currentInstances.firstOrNull { it.sourcePackId == pack.id }
        // An instance already installed from this pack must not be running.
        existing?.let { requireNotRunning(it.id) }
        ensureMinecraftReadyInternal(showReadyMessage = false)
        val tmpDir = LauncherPaths.downloadsDir
        // The archive goes to downloadsDir as <id>-<version>.mrpack, e.g. id p1 version 2.0 gives
        // p1-2.0.mrpack, so a new version gets its own file.
        val mrpackPath = tmpDir.resolve("${pack.id}-${pack.version}.mrpack")

        // The pack URL must share the configured website's origin before anything is downloaded.
        dev.dorravo.launcher.http.OriginChecker.requireSameOrigin(
            _config.value.websiteUrl,
            pack.url,
            "Сборка «${pack.name}»",
        )

        onInstallStatus("Скачивание «${pack.name}»…")
        // A blank sha256 is passed as null, so such a download has no expected hash.
        engine().downloadFile(
            DownloadTask(
                id = pack.name,
                url = pack.url,
                destination = mrpackPath,
                expectedSha256 = pack.sha256.ifBlank { null },
            ),
        )

        // Looked up again after the download to choose between a fresh install and an in-place
        // update.
        val installed = instanceManager.currentInstances.firstOrNull { it.sourcePackId == pack.id }
        val instance =
            if (installed == null) {
                // Fresh install: the instance built from the archive is stamped with the pack's
                // hash, id and version and saved.
                val fresh = installMrpackFiles(mrpackPath)
                val updated = fresh.copy(
                    mrpackSha256 = pack.sha256,
                    sourcePackId = pack.id,
                    installedPackVersion = pack.version,
                )
                instanceManager.saveInstance(updated)
                updated
            } else {
                val gameDir = Paths.get(installed.gameDir)
                // In-place update: applyPackUpdate writes into the existing game dir, stamping the
                // metadata through beforeSave and sending its messages to onInstallStatus.
                val updated =
                MrpackInstaller(engine(), instanceManager)
                        .applyPackUpdate(
                            gameDir,
                            mrpackPath,
                            beforeSave = { inst ->
                                inst.copy(
                                    mrpackSha256 = pack.sha256,
                                    sourcePackId = pack.id,
                                    installedPackVersion = pack.version,
                                )
                            },
                            onProgress = { message -> onInstallStatus(message) },
                        )
                // Cached launch data for both the old and the updated instance is evicted, since
                // the pack can change game or loader versions.
                install.evictCache(installed)
                install.evictCache(updated)
                // Saved once more with the pack's display name, which beforeSave does not set.
                updated.copy(
                    name = pack.name,
                    mrpackSha256 = pack.sha256,
                    installedPackVersion = pack.version,
                )
                    .also { instanceManager.saveInstance(it) }
            }
        // The content cache and modpack update flags are refreshed before the success status is
        // shown.
        content.invalidate(instance.id)
        catalog.recomputeModpackUpdates()
        _statusMessage.value = "«${pack.name}» установлена"
        return instance
    }

    /**
     * Installs with the UI locale and routes its status through onInstallStatus.
     */
    internal suspend fun installMrpackFiles(mrpackPath: Path): LauncherInstance =
        ModpackInstaller(engine(), instanceManager).installModpack(
            mrpackPath = mrpackPath,
            language = _config.value.ui.locale,
            onStatus = ::onInstallStatus,
        )

    /**
     * The account default is evaluated before runBusy starts.
     */
    suspend fun launchInstance(
        instance: LauncherInstance,
        account: LauncherAccount = auth.requireHorizonAccount(),
    ): Process =
        runBusy("Запуск «${instance.name}»…") {
            beginInstanceOperation(instance, "Запуск «${instance.name}»", "Проверка Java…")
            try {
                // An earlier interrupted update leaves a journal entry keyed by the pack directory
                // name; it is replayed first so the game does not start on files from a
                // half-applied update.
                JournalStore
                    .load(MrpackInstaller.packDirName(Paths.get(instance.gameDir)))
                    ?.let { entry ->
                        onInstallStatus("Завершение прерванного обновления…")
                        MrpackInstaller(engine(), instanceManager).applyJournalAsync(entry)
                    }
                // Order matters: the journal is applied, then the instance is reconciled with its
                // pack index, then Java and the launch data are resolved for that reconciled copy.
                val launchInstance = currentInstanceForLaunch(instance)
                ensureJavaForInstance(launchInstance)
                val resolved = install.resolveLaunch(launchInstance)
                onInstallStatus("Запуск Minecraft…")
                launch.launch(launchInstance, account, resolved)
            } finally {
                // The operation ends even when any launch step throws.
                endInstanceOperation(instance.id)
            }
        }

    // ── LauncherService.9.kt ──
    /**
     * Returns the stored state of the instance. For modpack-imported instances the runtime
     * (game version, loader type and loader version) is compared with the pack's .mrpack index;
     * when they differ, the index wins: the cached install is evicted and the instance is saved
     * with the index's values.
     */
    private fun currentInstanceForLaunch(instance: LauncherInstance): LauncherInstance {
        // The registry's copy is preferred over the argument, which may be stale.
        val current = instanceManager.findInstance(instance.id) ?: instance
        // Instances without a source pack have no index to compare against.
        if (current.sourcePackId == null) return current
        // A missing manifest or a failing applyToInstance keeps the stored instance as it is.
        val manifest = MrpackManager.readManifest(Paths.get(current.gameDir)) ?: return current
        val packDefined = runCatching { applyToInstance(current, manifest) }.getOrNull() ?: return current
        // Only game version, loader type and loader version are compared; other fields never
        // trigger the rewrite.
        if (packDefined.mcVersion == current.mcVersion &&
            packDefined.loaderType == current.loaderType &&
            packDefined.loaderVersion == current.loaderVersion
        ) return current
        FileLogger.warn(
            "Instance ${current.id} runtime ${current.mcVersion}/${current.loaderType}/${current.loaderVersion} " +
                "differs from its pack index ${packDefined.mcVersion}/${packDefined.loaderType}/${packDefined.loaderVersion}; " +
                "using the index",
        )
        // Evicted before saving so the next resolve builds launch data for the index's versions.
        install.evictCache(current)
        instanceManager.saveInstance(packDefined)
        return packDefined
    }

    fun stopGame(): Boolean = GameLauncher.stopGame()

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
                // exit shows … while the process has no exit code yet.
                appendLine("=== Игра: ${process.instanceName} (PID ${process.pid}, exit=${process.exitCode ?: "…"}) ===")
                appendLine("Файл: ${process.logFile}")
                appendLine()
            }
            // A blank game log is left out; the launcher's log for today always ends the text.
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
    internal fun engine(): FileDownloader {
        val cfg = _config.value
        val parallelism = cfg.effectiveParallelism()
        val bandwidth = cfg.download.bandwidthLimitMbps
        val current = engine
        // A change in effective parallelism or bandwidth limit builds a new engine on the next
        // call, e.g. raising the limit from 10 to 20 Mbps; unchanged settings return the cached
        // one.
        if (current == null || engineParallelism != parallelism || engineBandwidthMbps != bandwidth) {
            // Every engine built here reports through emitProgressIfNeeded, so all downloads share
            // one throttle.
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


    private fun resetProgressThrottle() {
        // Clearing both lets the next progress update pass the throttle at once.
        lastProgressEmitMs = 0L
        lastProgressFraction = -1f
    }

    /**
     * An unknown fraction becomes -1, which the throttle treats as changed.
     */
    private fun progressFraction(progress: DownloadProgress): Float = dev.dorravo.launcher.download.progressFraction(progress) ?: -1f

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
        // Terminal means all files counted done and no file still in flight; it always emits so
        // the bar can reach its end.
        val isTerminal = progress.total > 0 && progress.completed >= progress.total && progress.currentFileTotalBytes <= 0L
        // Example: after emitting 0.40, an update at 0.402 within 66 ms is dropped, while 0.41, or
        // any update after 66 ms, goes through.
        val fractionChanged = fraction < 0f || lastProgressFraction < 0f || abs(fraction - lastProgressFraction) >= 0.005f
        val intervalElapsed = now - lastProgressEmitMs >= 66L

        if (fractionChanged || intervalElapsed || isTerminal) {
            lastProgressEmitMs = now
            // An unknown fraction leaves the last known one in place.
            if (fraction >= 0f) lastProgressFraction = fraction
            _progress.value = progress
            // Mirrored into the live instance operation only when one exists.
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
        // The username is null when no one is signed in.
        val username = accountStore.account?.username
        catalog.refreshLauncherPromo(username)
    }

    suspend fun trackPromoClick(promo: LauncherPromoItem) {
        // Any failure while tracking the click is swallowed; a new promo client is created per
        // click from the current website URL.
        runCatching {
            val client = LauncherPromoClient(websiteUrl = config.value.websiteUrl)
            client.trackClick(promo)
        }
    }

    // ── LauncherService.10.kt ──
    suspend fun runStartupBootstrap() {
        // The flag is set before any work, so a failed bootstrap is not run again.
        if (bootstrapStarted) return
        bootstrapStarted = true
        val bootStart = System.currentTimeMillis()
        try {
            // Core loading runs on IO and returns the loaded config for the splash timing and
            // background steps.
            val initialConfig = withContext(Dispatchers.IO) {
                FileLogger.init()
                FileLogger.info("Bootstrap: loading config")

                val loaded = LauncherConfigStore.loadConfig()
                _config.value = loaded
                syncDisplayUi()
                accountStore.setAccount(loaded.account)

                // When auth logs out an offline account, the config on disk is rewritten without
                // it.
                if (auth.logoutIfOffline()) {
                    _config.value = loaded.copy(account = null)
                    LauncherConfigStore.saveConfig(_config.value)
                }

                _startup.value = StartupState(progress = 0.35f, message = "Загрузка…")
                instanceManager.loadIndex()
                instanceManager.ensureManifests()
                // Recovery of interrupted operations may fail without stopping startup; its
                // messages are appended to the notices.
                val recovery = try {
                    InterruptedOperationRecovery(
                        { engine() },
                        instanceManager,
                    ).runRecovery()
                } catch (e: Throwable) {
                    FileLogger.error("Startup recovery failed", e)
                    emptyList()
                }
                // Notice order: stored recovery message, registry status, OTA confirmation, then
                // recovery results, with nulls dropped, so ["A", null, "B"] plus ["C"] shows "A.
                // B. C".
                val persistedNotices = listOf(
                    LauncherConfigStore.getRecoveryMessage(),
                    instanceManager.lastStatus,
                    runCatching { OtaSwap.confirmRunning() }
                        .onFailure { FileLogger.error("OTA confirmation failed", it) }
                        .getOrNull(),
                )
                val notices = persistedNotices.filterNotNull() + recovery
                if (notices.isNotEmpty()) {
                    showUiNotice(notices.joinToString(". "))
                }
                // Stored messages are cleared once they have been shown.
                LauncherConfigStore.clearRecoveryMessage()
                instanceManager.clearStatus()

                _startup.value = StartupState(progress = 0.7f, message = "Чтение сборок…")
                // A non-empty disk cache seeds javaDiscoveryCache; an empty one leaves it
                // untouched.
                val cached = JavaDiscovery.loadDiskCache()
                if (cached.isNotEmpty()) {
                    javaDiscoveryCache.set(cached)
                }

                FileLogger.info("Bootstrap: core data ready (${instanceManager.currentInstances.size} instances)")
                loaded
            }

            // Keep the splash on screen for a minimum time unless motion is reduced.
            val minSplashMs = when {
                // Minimum splash: 0 ms with reduced motion, 300 ms after onboarding, 400 ms
                // before; if loading took 250 ms with onboarding done, it waits 50 ms more.
                initialConfig.ui.reduceMotion -> 0L
                initialConfig.onboardingComplete -> 300L
                else -> 400L
            }
            val elapsed = System.currentTimeMillis() - bootStart
            if (elapsed < minSplashMs) delay(minSplashMs - elapsed)

            // Background init is launched, not awaited, so the splash completes while it runs.
            serviceScope.launch(Dispatchers.IO) {
                FileLogger.info("Bootstrap: background init")
                val t0 = System.currentTimeMillis()

                val instances = instanceManager.currentInstances
                // coroutineScope waits for all children started by BackgroundInitTasks before
                // readiness is refreshed.
                coroutineScope(BackgroundInitTasks(this@LauncherService, initialConfig, instances))

                refreshReadiness()
                // Prewarm starts only after onboarding and when readiness is not in its not-ready
                // state.
                if (initialConfig.onboardingComplete && !_readiness.value.isNotReady) {
                    startBackgroundPrewarm()
                }
                FileLogger.info("Bootstrap: background init complete in ${System.currentTimeMillis() - t0} ms")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Exception) {
            // Other failures are logged; the splash still completes in finally, so the UI does not
            // stay on it.
            FileLogger.error("Startup bootstrap failed", t)
        } finally {
            _startup.value = StartupState(true, 1f, "")
        }
    }

    suspend fun refreshLauncherUpdate() {
        // Checks for an update, syncs the ready flag from the stored pending update, then may
        // start a background download.
        catalog.checkLauncherUpdate()
        syncLauncherUpdateReady()
        maybeStartBackgroundUpdateDownload()
    }

    // ── LauncherService.11.kt ──
    private fun maybeStartBackgroundUpdateDownload() {
        // Skips when there is no update, one is already ready or preparing, or a busy operation
        // runs.
        val update = launcherUpdate.value ?: return
        if (_launcherUpdateReady.value || _launcherUpdatePreparing.value || _isBusy.value) return
        val pending = PendingUpdateStore.read()
        // A stored update for the same version that is ready to apply only sets the flag; nothing
        // is downloaded.
        if (pending != null &&
            pending.remoteVersion == update.remoteVersion &&
            PendingUpdateStore.isReadyForApply(pending)
        ) {
            _launcherUpdateReady.value = true
            return
        }
        // compareAndSet lets only one caller start the download.
        if (!_launcherUpdatePreparing.compareAndSet(false, true)) return
        serviceScope.launch {
            try {
                // Errors go to reportError; the preparing flag is cleared in every outcome.
                prepareLauncherUpdateShared(update)
                _launcherUpdateReady.value = true
                _statusMessage.value = "Обновление лаунчера v${update.remoteVersion} скачано"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportError("Обновление лаунчера", e)
            } finally {
                _launcherUpdatePreparing.value = false
            }
        }
    }

    // A pending update whose finalization already started but is still recorded did not get applied.
    internal fun reportFailedLauncherUpdate() {
        val pending = PendingUpdateStore.read() ?: return
        // Only records whose finalize step was started are considered.
        if (pending.finalizeStartedAtEpochMs <= 0L) return
        // A recorded version not newer than 3.7.0 is cleared without reporting an error.
        if (!LauncherUpdateService.isNewer(pending.remoteVersion, "3.7.0")) {
            PendingUpdateStore.clear()
            return
        }
        // The start time is reset before reporting, so the same record is not reported again on
        // the next start.
        PendingUpdateStore.write(pending.copy(finalizeStartedAtEpochMs = 0L))
        val logPath = LauncherPaths.logsDir.resolve("updater.log")
        reportError(
            "Обновление лаунчера",
            IllegalStateException(
                "Обновление до ${pending.remoteVersion} не применилось. Подробности: $logPath",
            ),
        )
    }

    private suspend fun prepareLauncherUpdateShared(update: LauncherUpdateInfo): PendingUpdate {
        return launcherUpdatePrepareLock.withLock {
            // Under the lock a ready record for the same remote version is reused; otherwise the
            // orchestrator prepares the update with the current engine and sends its status to the
            // status line. A caller waiting on the lock re-reads the store once the first is done.
            PendingUpdateStore.read()?.takeIf {
                it.remoteVersion == update.remoteVersion &&
                    PendingUpdateStore.isReadyForApply(it)
            } ?: LauncherUpdateOrchestrator.prepare(update, engine()) { status ->
                _statusMessage.value = status
            }
        }
    }

    fun syncLauncherUpdateReady() {
        // False when no update is stored or the stored one is not ready.
        _launcherUpdateReady.value =
            PendingUpdateStore.read()?.let(PendingUpdateStore::isReadyForApply) ?: false
    }

    fun applyLauncherUpdateAsync(onComplete: (() -> Unit)? = null) {
        serviceScope.launch {
            // Preparing stays true for the whole apply; the exit request is raised only on
            // success, while onComplete runs in every outcome.
            _launcherUpdatePreparing.value = true
            try {
                prepareAndSpawnLauncherUpdate()
                _requestExitForUpdate.value = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportError("Launcher update", e)
            } finally {
                _launcherUpdatePreparing.value = false
                onComplete?.invoke()
            }
        }
    }

    // ── LauncherService.12.kt ──
    // ── Обновления лаунчера -------------------------------------------------

    suspend fun prepareAndSpawnLauncherUpdate(): PendingUpdate = runBusy(
        "Подготовка обновления лаунчера…",
    ) {
        val info = launcherUpdate.value ?: error("Обновление лаунчера недоступно")
        // A ready record for the same version is reused and rewritten with this process id;
        // otherwise the update is prepared first.
        val existing = PendingUpdateStore.read()
        val pending = if (existing != null &&
            existing.remoteVersion == info.remoteVersion &&
            PendingUpdateStore.isReadyForApply(existing)
        ) {
            existing.copy(launcherPid = java.lang.ProcessHandle.current().pid()).also {
                PendingUpdateStore.write(it)
            }
        } else {
            prepareLauncherUpdateShared(info)
        }
        // Written again with the current pid and time just before the finalize process is spawned.
        val withPid = pending.copy(
            launcherPid = java.lang.ProcessHandle.current().pid(),
            writtenAtEpochMs = System.currentTimeMillis(),
        )
        PendingUpdateStore.write(withPid)
        LauncherUpdateOrchestrator.spawnFinalize(withPid)
        _launcherUpdateReady.value = true
        _statusMessage.value = "Обновление готово — перезапуск…"
        withPid
    }

    suspend fun downloadLauncherUpdate(): Path = runBusy(
        "Скачивание обновления лаунчера…",
    ) {
        // Throws IllegalStateException when no launcher update is known; returns the downloaded
        // file's path.
        val info = launcherUpdate.value ?: error("Обновление лаунчера недоступно")
        val pending = prepareLauncherUpdateShared(info)
        _launcherUpdateReady.value = true
        java.nio.file.Path.of(pending.downloadedPath)
    }

    fun openLauncherUpdate(path: Path) {
        val file = path.toFile()
        // A missing file throws IllegalStateException before any process starts.
        if (!file.exists()) error("Файл обновления не найден")
        val os = System.getProperty("os.name").lowercase()
        // Opens the file with the OS handler: cmd start on Windows, where the empty argument is
        // the window title start expects, open on macOS and xdg-open elsewhere; the started
        // process is not waited on.
        val cmd = when {
            os.contains("win") -> listOf("cmd", "/c", "start", "", file.absolutePath)
            os.contains("mac") -> listOf("open", file.absolutePath)
            else -> listOf("xdg-open", file.absolutePath)
        }
        ProcessBuilder(cmd).start()
    }

    // ── Свободное место -----------------------------------------------------

    // Walks up to the nearest existing ancestor and reports its usable space in GB.
    fun freeStorageGb(path: String): Long? = runCatching {
        // For a path not yet created the nearest existing ancestor is measured, e.g. /mnt/new/dir
        // checks /mnt; integer division rounds down, so 1.9 GB reports 1, and any failure,
        // including no existing ancestor, returns null.
        generateSequence(Path.of(path)) { it.parent }
            .first { Files.exists(it) }
            .let { Files.getFileStore(it).usableSpace / (1024 * 1024 * 1024) }
    }.getOrNull()

    // ── Настройки запуска (per-instance) ------------------------------------

    fun saveInstanceLaunch(instanceId: String, settings: LaunchSettings) {
        LauncherConfigStore.saveLaunchSettings(instanceId, settings)
    }

    fun clearInstanceLaunch(instanceId: String) {
        // Deleting the file removes the per-instance override, after which
        // hasInstanceLaunchOverride reports false; the delete result is not checked.
        LauncherConfigStore.resolveLaunchFile(instanceId).toFile().delete()
    }

    fun hasInstanceLaunchOverride(instanceId: String): Boolean =
        LauncherConfigStore.resolveLaunchFile(instanceId).let { Files.exists(it) }

    /**
     * Loaded against the current global config.
     */
    fun loadInstanceLaunch(instanceId: String): LaunchSettings =
        LauncherConfigStore.loadLaunchSettings(instanceId, _config.value)

    // ── Ремонт файлов -------------------------------------------------------

    suspend fun repairInstance(instance: LauncherInstance): PackRepairResult = runBusy("Проверка файлов…") {
        // Refused while this instance's game is running.
        requireNotRunning(instance.id)
        val gameDir = java.nio.file.Paths.get(instance.gameDir)
        // A readable pack manifest marks a modpack: it is reconciled with its index, refreshed and
        // its files checked; any other instance is only refreshed and gets an empty result.
        val isModpack = dev.dorravo.launcher.mrpack.MrpackManager.readManifest(gameDir) != null
        val result = if (isModpack) {
            val prepared = currentInstanceForLaunch(instance)
            install.refresh(prepared)
            dev.dorravo.launcher.mrpack.MrpackRepairer(engine())
                .repair(prepared) { _statusMessage.value = it }
        } else {
            install.refresh(instance)
            _statusMessage.value = "Обновление списка модов…"
            PackRepairResult(0, 0, emptyList())
        }
        content.invalidate(instance.id)
        // Example: 0 repaired of 120 checked gives the all-fine message, 3 of 120 the restored
        // count.
        _statusMessage.value = when {
            !isModpack -> "Minecraft, загрузчик и моды проверены"
            result.repaired == 0 -> "Все ${result.checked} файлов в порядке"
            else -> "Восстановлено ${result.repaired} из ${result.checked} файлов"
        }
        result
    }

    // ── LauncherService.13.kt ──
    suspend fun refreshModpackCatalog(
        instances: List<dev.dorravo.launcher.instance.LauncherInstance>? = null,
        force: Boolean = false
    ): Result<Unit> {
        return catalog.refreshInstanceUpdates(instances, force)
    }

    fun preferredLaunchInstance(): dev.dorravo.launcher.instance.LauncherInstance =
        launch.selectInstance()

    /**
     * Quick summary from the content cache; enrichInstanceContent resolves a summary from such a
     * quick one, and scanInstanceContent calls refreshSummary.
     */
    suspend fun scanInstanceContentQuick(
        instance: dev.dorravo.launcher.instance.LauncherInstance
    ): dev.dorravo.launcher.instance.InstanceContentSummary =
        content.summarize(instance)

    fun cachedInstanceContentSummary(instanceId: String): dev.dorravo.launcher.instance.InstanceContentSummary? =
        content.getCachedSummary(instanceId)

    suspend fun enrichInstanceContent(
        instance: dev.dorravo.launcher.instance.LauncherInstance,
        quick: dev.dorravo.launcher.instance.InstanceContentSummary
    ): dev.dorravo.launcher.instance.InstanceContentSummary =
        content.resolveSummary(instance, quick)

    suspend fun scanInstanceContent(
        instance: dev.dorravo.launcher.instance.LauncherInstance,
    ): dev.dorravo.launcher.instance.InstanceContentSummary =
        content.refreshSummary(instance)

    suspend fun installMissingDependency(
        instance: dev.dorravo.launcher.instance.LauncherInstance,
        dependency: dev.dorravo.launcher.instance.ModDependencyLink,
    ): dev.dorravo.launcher.instance.InstanceContentSummary =
        runBusy("Установка «${dependency.label}»…") {
            // The status reports success only after the dependency install returns.
            val summary = content.installDependency(instance, dependency)
            _statusMessage.value = "«${dependency.label}» установлен"
            summary
        }

    suspend fun updateContentEntry(
        instance: dev.dorravo.launcher.instance.LauncherInstance,
        entry: dev.dorravo.launcher.instance.InstanceContentEntry,
        versionId: String? = null
    ): dev.dorravo.launcher.instance.InstanceContentSummary = runBusy("Обновление…") {
        // ModpackContentRefresh does the work with access to the service.
        ModpackContentRefresh(entry, this, instance, versionId).run()
    }

    /**
     * RemoveContent is passed as the busy block for the deletion.
     */
    suspend fun deleteInstanceContent(
        instance: dev.dorravo.launcher.instance.LauncherInstance,
        entry: dev.dorravo.launcher.instance.InstanceContentEntry
    ): dev.dorravo.launcher.instance.InstanceContentSummary = runBusy(
        "Удаление содержимого…",
        block = RemoveContent(entry, this, instance)
    )

    suspend fun updateAllInstanceContent(
        instance: dev.dorravo.launcher.instance.LauncherInstance
    ): dev.dorravo.launcher.instance.InstanceContentSummary = runBusy("Обновление содержимого…") {
        // Invalidated first so the scan reflects the files on disk, then again after the installs
        // before the results are merged.
        content.invalidate(instance.id)
        val summary = content.refreshSummary(instance)
        val updatable = summary.entries.filter { it.updateAvailable }
        val gameDir = Paths.get(instance.gameDir)
        // Updates run one after another with a counter in the status, e.g. the second of five
        // shows (2/5).
        val mutations = updatable.mapIndexed { index, entry ->
            val displayName = entry.modrinth?.title ?: displayContentName(entry.name)
            _statusMessage.value = "Обновление $displayName (${index + 1}/${updatable.size})…"
            content.installContent(
                instance = instance,
                entry = entry
            )
        }
        content.invalidate(instance.id)
        // updateSummary merges the install results into the pre-update summary; the status then
        // gives the number of updated entries or says none were found.
        content.updateSummary(
            instance,
            gameDir,
            summary,
            mutations
        ).also {
            _statusMessage.value = if (updatable.isEmpty()) {
                "Обновлений не найдено"
            } else {
                "Обновлено файлов: ${updatable.size}"
            }
        }
    }

    // File name without the disabled suffix and extension; falls back to the stripped name when nothing remains
    internal fun displayContentName(fileName: String): String {
        val stripped = DisabledFiles.stripDisabledSuffix(fileName)
        // Only the last extension is cut, so "a.b.jar" gives "a.b"; a name like ".jar" would leave
        // nothing, so ".jar" is returned.
        return stripped.substringBeforeLast('.').ifBlank { stripped }
    }

    suspend fun setInstanceContentEnabled(
        instance: dev.dorravo.launcher.instance.LauncherInstance,
        relativePath: String,
        enabled: Boolean
    ): dev.dorravo.launcher.instance.InstanceContentSummary? =
        content.setEnabledState(instance, relativePath, enabled)

    fun invalidateContentScanCache(instanceId: String? = null) =
        content.invalidate(instanceId)

    fun renameInstance(
        id: String,
        newName: String
    ) {
        // Trimmed and rejected when empty; an unknown id throws IllegalStateException.
        val name = newName.trim()
        require(name.isNotEmpty()) { "Name must not be empty" }
        val instance = instanceManager.findInstance(id)
            ?: error("Instance not found: $id")
        instanceManager.saveInstance(instance.copy(name = name))
    }

    // ── LauncherService.14.kt ──
    suspend fun listMinecraftVersions(): List<String> = versionCatalog.listMinecraftVersions()

    suspend fun listLoaderVersions(loaderType: LoaderType, mcVersion: String): List<String> =
        versionCatalog.listLoaderVersions(loaderType, mcVersion)

    suspend fun listAllLoaderVersions(mcVersion: String): Map<LoaderType, List<String>> =
        versionCatalog.listAllLoaderVersions(mcVersion)

    suspend fun listFabricLoaderVersionsDetailed(mcVersion: String): List<FabricLoaderVersionInfo> =
        versionCatalog.listFabricLoaderVersionsDetailed(mcVersion)

    fun cachedLoaderVersions(mcVersion: String, loaderType: LoaderType): List<FabricLoaderVersionInfo>? =
        loaderVersionCatalog.cached(mcVersion, loaderType)

    fun isLoaderVersionsLoading(mcVersion: String, loaderType: LoaderType): Boolean =
        loaderVersionCatalog.isLoading(mcVersion, loaderType)

    fun ensureLoaderVersionsLoaded(mcVersion: String, loaderType: LoaderType) =
        loaderVersionCatalog.ensureLoaded(mcVersion, loaderType)

    /**
     * The status shows the trimmed name, while CreateInstance receives the name as given.
     */
    suspend fun createBlankInstance(name: String, mcVersion: String, loaderType: LoaderType, loaderVersion: String?): LauncherInstance =
        runBusy("Создание «${name.trim()}»…", block = CreateInstance(name, loaderType, loaderVersion, mcVersion, this))

    /**
     * Defaults ask for 20 results from offset 0 sorted by relevance.
     */
    suspend fun searchModrinth(
        query: String,
        projectType: String?,
        gameVersion: String?,
        loader: String?,
        limit: Int = 20,
        offset: Int = 0,
        index: String = "relevance",
    ): ModrinthSearchResult =
        content.searchModrinth(query, projectType, gameVersion, loader, limit, offset, index)

    suspend fun listModrinthVersions(instance: LauncherInstance, projectId: String): List<ModrinthVersionDetail> =
        content.fetchModrinthVersions(instance, projectId)

    /** Resolve a Modrinth id/slug to a project and require that it is a modpack. */
    suspend fun getModrinthPackProject(idOrSlug: String): ModrinthProject =
        (modrinthClient.getProject(idOrSlug) ?: error("Modrinth project not found: $idOrSlug")).also {
            // A missing project throws IllegalStateException; a project of another type throws
            // IllegalArgumentException.
            require(it.projectType == "modpack") { "This Modrinth link is not a modpack" }
        }

    /** Versions of a modpack project that pass [ModrinthResolver.isRelease]. */
    suspend fun listModrinthPackVersions(projectId: String): List<ModrinthVersionDetail> =
        modrinthClient.getProjectVersions(projectId).filter { ModrinthResolver.isRelease(it) }
    /** Reconfigures an existing instance's runtime in the background. */
    fun updateInstanceRuntimeAsync(
        instanceId: String,
        name: String,
        mcVersion: String,
        loaderType: LoaderType,
        loaderVersion: String?,
        onDone: (() -> Unit)? = null,
    ) {
        // onDone, when given, runs on the main thread after the runtime has been prepared.
        enqueueWork("Update instance") {
            updateInstanceRuntime(instanceId, name, mcVersion, loaderType, loaderVersion)
            onDone?.let { withContext(Dispatchers.Main.immediate) { it() } }
        }
    }

    private suspend fun updateInstanceRuntime(
        instanceId: String,
        name: String,
        mcVersion: String,
        loaderType: LoaderType,
        loaderVersion: String?,
    ) {
        // Existence is checked before the default-instance rule, so an unknown id reports not
        // found.
        val existing = instanceManager.findInstance(instanceId)
            ?: error("Instance not found: $instanceId")
        require(instanceId != "default") { "Cannot reconfigure the default instance" }
        val trimmed = name.trim()
        require(trimmed.isNotEmpty()) { "Name must not be empty" }
        // Only VANILLA may go without a loader version; any other loader with a null or blank
        // version is rejected.
        require(loaderType == LoaderType.VANILLA || !loaderVersion.isNullOrBlank()) {
            "Loader version required"
        }
        // Cached launch data for the old settings is evicted before the new ones are saved.
        install.evictCache(existing)
        // VANILLA stores no loader version even when one was passed.
        val updated = existing.copy(
            name = trimmed,
            mcVersion = mcVersion,
            loaderType = loaderType,
            loaderVersion = if (loaderType == LoaderType.VANILLA) null else loaderVersion,
        )
        instanceManager.saveInstance(updated)
        content.invalidate(instanceId)
        // Runtime preparation counts as background activity; a failure propagates after the
        // counter is released.
        beginBackgroundActivity()
        try {
            prepareInstanceRuntime(updated, "Подготовка «$trimmed»")
            _statusMessage.value = "«$trimmed» обновлён"
        } finally {
            endBackgroundActivity()
        }
    }

    // ── LauncherService.15.kt ──
    /** Проверить обновления Modrinth-паков и сохранить найденные версии в состояние. */
    suspend fun refreshModrinthPackUpdates() = withContext(Dispatchers.IO) {
        // Only instances with both a project id and a version id are checked.
        val installed = instanceManager.currentInstances.filter { it.modrinthProjectId != null && it.modrinthVersionId != null }
        // Versions are fetched once per project, so several instances of the same pack share one
        // request; a failed fetch is logged and counts as no versions.
        val versionCache = mutableMapOf<String, List<ModrinthVersionDetail>>()
        val updates = mutableMapOf<String, ModrinthVersionDetail>()

        for (instance in installed) {
            val projectId = instance.modrinthProjectId ?: continue
            val versions = versionCache.getOrPut(projectId) {
                runCatching { listModrinthPackVersions(projectId) }
                    .onFailure { FileLogger.warn("Modrinth update check for $projectId failed", it) }
                    .getOrDefault(emptyList())
            }
            // No selectable version, or a current version missing from the list, means no update
            // entry.
            val selected = ModrinthResolver.selectVersion(instance, versions) ?: continue
            val current = versions.firstOrNull { it.id == instance.modrinthVersionId }
            if (current != null && selected.id != current.id) {
                val selectedDate = selected.datePublished ?: ""
                val currentDate = current.datePublished ?: ""
                // Publish dates are compared as strings, so a later ISO timestamp wins; a missing
                // date counts as empty and loses to any dated version.
                if (selectedDate > currentDate) updates[instance.id] = selected
            }
        }

        // The whole map is replaced, dropping entries that are no longer outdated.
        _modrinthPackUpdates.value = updates
    }

    /** Ставит в очередь установку/переустановку Modrinth-пака. */
    fun installModrinthPackAsync(
        project: ModrinthProject,
        version: ModrinthVersionDetail,
        updateInstanceId: String? = null
    ): Boolean {
        // Updates are deduplicated per instance, fresh installs per project and version, e.g.
        // modrinth:abc:v1.
        val dedupKey = if (updateInstanceId != null) {
            "modrinth-update:$updateInstanceId"
        } else {
            "modrinth:${project.id}:${version.id}"
        }
        return packInstallQueue.enqueueCustom(dedupKey, project.title, {
            installModrinthPack(project, version, updateInstanceId)
        })
    }

    fun updateModrinthPackAsync(instance: LauncherInstance, version: ModrinthVersionDetail): Boolean {
        // False without a project id; the project is fetched only when the queued job runs.
        val projectId = instance.modrinthProjectId ?: return false
        return packInstallQueue.enqueueCustom("modrinth-update:${instance.id}", instance.name, {
            val project = getModrinthPackProject(projectId)
            installModrinthPack(project, version, instance.id)
        })
    }

    /**
     * A random key makes each URL import its own queue entry.
     */
    fun importMrpackUrlAsync(url: String): Boolean =
        packInstallQueue.enqueueCustom("mrpack-url:${java.util.UUID.randomUUID()}", "Import .mrpack", {
            importMrpackUrl(url)
        })

    fun importMrpackFileAsync(path: String): Boolean {
        // Each file import also gets a random key, with the file name as its title.
        val name = "mrpack-file:${java.util.UUID.randomUUID()}"
        return packInstallQueue.enqueueCustom(name, java.nio.file.Paths.get(path).fileName.toString(), {
            importMrpack(java.nio.file.Paths.get(path))
        })
    }

    /**
     * Only the locale "en" selects the English text; any other value yields the Russian one.
     */
    internal fun packText(ru: String, en: String): String = if (_config.value.ui.locale == "en") en else ru

    // ── LauncherService.16.kt ──
    private suspend fun importMrpackUrl(rawUrl: String): LauncherInstance {
        // Only direct archive links are accepted; any other parsed link throws before busy state
        // starts.
        val source =
            ModrinthResolver.parseLink(rawUrl) as? ModrinthInstallSource.ArchiveSource
                ?: error("Expected a direct .mrpack URL")
        return runBusy(packText("Скачивание сборки…", "Downloading modpack…")) {
            // Downloaded to a uniquely named file, deleted in finally together with its .part
            // sibling whether the import succeeds or not.
            val dest = LauncherPaths.downloadsDir.resolve("import-${UUID.randomUUID()}.mrpack")
            try {
                engine().downloadFile(DownloadTask(dest.fileName.toString(), source.url, dest))
                // importMrpack runs its own runBusy inside this one, so busyDepth reaches 2.
                importMrpack(dest)
            } finally {
                Files.deleteIfExists(dest)
                Files.deleteIfExists(dest.resolveSibling("${dest.fileName}.part"))
            }
        }
    }

    private suspend fun installModrinthPack(
        project: ModrinthProject,
        version: ModrinthVersionDetail,
        updateInstanceId: String?
    ): LauncherInstance =
        runBusy(
            packText(
                "Установка «${project.title}»…",
                "Installing “${project.title}”…"
            ),
            block = InstallModrinthPack(project, version, updateInstanceId, this)
        )

    private suspend fun installFromModrinthQueued(
        instance: LauncherInstance,
        projectId: String,
        versionId: String?,
        type: ContentType,
        title: String
    ): InstanceContentSummary =
        runBackground("Установка «$title»") {
            // runBackground leaves isBusy unset, so queued content installs do not lock the UI.
            val summary = content.importModrinthPack(instance, projectId, versionId, type)
            _statusMessage.value = "«$title» установлен"
            summary
        }

    suspend fun deleteInstance(id: String) {
        // DeleteInstance runs on the IO dispatcher; this call suspends until it finishes.
        withContext(Dispatchers.IO, DeleteInstance(id, this))
    }

    fun close() {
        // Prewarm is cancelled, then every coroutine in serviceScope; the engine reference is
        // dropped and the shared ApiClient closed. A cancelled scope cannot launch new coroutines,
        // so the service does no further async work afterwards.
        prewarmJob?.cancel()
        prewarmJob = null
        serviceScope.cancel()
        engine = null
        ApiClient.close()
    }

    private fun mcVersionFor(instanceId: String): String =
        instanceManager.instances.value.firstOrNull { it.id == instanceId }?.mcVersion ?: "26.3"

    private fun selectAccount(account: LauncherAccount) {
        // Persists the account directly, without saveConfig, so any preview stays and prewarm
        // settings are not rechecked; the display theme is resynced from the new config.
        accountStore.save(account)
        val config = _config.value.copy(account = account)
        LauncherConfigStore.saveConfig(config)
        _config.value = config
        syncDisplayUi()
    }

    private fun javaForInstance(instance: LauncherInstance): JavaInstallation? =
        resolveJavaForInstance(instance)

    private fun forwardInstallStatus(message: String) {
        onInstallStatus(message)
    }

    private fun javaForInstanceLaunch(instance: LauncherInstance): JavaInstallation? =
        resolveJavaForInstance(instance)

    /**
     * Passed to GameLauncher, which records the launched instance through saveConfig.
     */
    private fun saveLastInstanceId(value: String) {
        saveConfig(_config.value.copy(lastInstanceId = value))
    }

    private fun forwardError(context: String, error: Throwable) {
        reportError(context, error)
    }

    private fun forwardContentError(context: String, error: Throwable) {
        reportError(context, error)
    }

    // Phase results are not used by this caller.
    private fun ignoreJavaPhase(installations: List<JavaInstallation>) {
    }

    private fun managedJavaStatus(message: String) {
        onInstallStatus(message)
    }

    private fun withRemotePackMeta(modpack: RemoteModpack, instance: LauncherInstance): LauncherInstance {
        val name = modpack.name
        val version = modpack.version
        return instance.copy(name = name, mrpackSha256 = modpack.sha256, installedPackVersion = version)
    }

    private fun remotePackStatus(message: String) {
        onInstallStatus(message)
    }

    private fun installMrpackStatus(message: String) {
        _statusMessage.value = message
    }

    private fun onEngineProgress(progress: DownloadProgress) {
        emitProgressIfNeeded(progress)
    }

    private fun launcherUpdateStatus(message: String) {
        _statusMessage.value = message
    }

    private fun parentPath(path: Path): Path? = path.parent

    companion object {
        private const val SPLASH_ANIMATION_MS = 300L
        private const val SPLASH_ONBOARDING_MS = 400L
        private const val PROGRESS_EMIT_INTERVAL_MS = 66L
        private const val PREWARM_START_DELAY_MS = 45_000L
        private const val PREWARM_UNFOCUSED_CANCEL_MS = 180_000L
        private const val PREWARM_FOCUS_POLL_MS = 5_000L
    }
}
