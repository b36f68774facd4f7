package dev.dorravo.launcher

import dev.dorravo.launcher.auth.LauncherAccountStore
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.config.UiConfig
import dev.dorravo.launcher.diagnostics.DiagnosticsUploader
import dev.dorravo.launcher.download.DownloadProgress
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.errors.LauncherScreenError
import dev.dorravo.launcher.instance.InstanceOperationState
import dev.dorravo.launcher.instance.InstanceRegistry
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.java.JavaInstallation
import dev.dorravo.launcher.launch.GameProcessState
import dev.dorravo.launcher.logging.LiveLog
import dev.dorravo.launcher.modrinth.ModrinthApi
import dev.dorravo.launcher.modrinth.ModrinthApiClient
import dev.dorravo.launcher.modrinth.ModrinthInstallQueue
import dev.dorravo.launcher.modrinth.ModrinthMetadataCache
import dev.dorravo.launcher.modrinth.ModrinthVersionDetail
import dev.dorravo.launcher.preflight.ReadinessState
import dev.dorravo.launcher.profile.PlayerProfileSnapshot
import dev.dorravo.launcher.session.AuthSessionManager
import dev.dorravo.launcher.session.ContentScanCache
import dev.dorravo.launcher.session.GameLauncher
import dev.dorravo.launcher.session.LaunchPreparer
import dev.dorravo.launcher.session.LauncherStateStore
import dev.dorravo.launcher.update.ModpackUpdateService
import dev.dorravo.launcher.update.PackInstallQueue
import dev.dorravo.launcher.version.LoaderVersionCatalog
import dev.dorravo.launcher.version.VersionCatalogService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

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
    val accountStore: LauncherAccountStore = LauncherAccountStore()
    val instanceManager: InstanceRegistry = InstanceRegistry()
    /** Instances connues. */
    val instances: StateFlow<List<LauncherInstance>> = instanceManager.instances

    private val _config = MutableStateFlow(LauncherConfig())
    val config: StateFlow<LauncherConfig> = _config

    /** Aperçu UI temporaire : valeurs de l'interface non encore appliquées en config globale. */
    private val _uiPreview = MutableStateFlow<UiConfig?>(null)

    /** Thème affiché : initialisé depuis `config.ui`. */
    private val _displayUi = MutableStateFlow(_config.value.ui)
    val displayUi: StateFlow<UiConfig> = _displayUi.asStateFlow()

    private val _progress = MutableStateFlow<DownloadProgress?>(null)
    val progress: StateFlow<DownloadProgress?> = _progress
    private val _statusMessage = MutableStateFlow("")
    val statusMessage: StateFlow<String> = _statusMessage

    /** Verrou anti-double-clic : vrai pendant une action bloquante. */
    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy

    /** Nombre de tâches longues en arrière-plan ; plusieurs peuvent tourner en parallèle. */
    private val _backgroundActivityCount = MutableStateFlow(0)
    val backgroundActivityCount: StateFlow<Int> = _backgroundActivityCount
    /** Opération en cours sur une instance : détail live. */
    private val _instanceOperation = MutableStateFlow<InstanceOperationState?>(null)
    val instanceOperation: StateFlow<InstanceOperationState?> = _instanceOperation.asStateFlow()
    /** Verrou d'opération instance. */
    private val _instanceOperationActive = MutableStateFlow(false)
    val instanceOperationActive: StateFlow<Boolean> = _instanceOperationActive.asStateFlow()
    /** Drag & drop OS d'un `.mrpack` en cours. */
    private val _mrpackDragActive = MutableStateFlow(false)
    val mrpackDragActive: StateFlow<Boolean> = _mrpackDragActive
    /** Dernier incident UI inline. */
    private val _screenError = MutableStateFlow<LauncherScreenError?>(null)
    val screenError: StateFlow<LauncherScreenError?> = _screenError
    /** Notification discrète, non modale, identifiée par un compteur. */
    private val _uiNotice = MutableStateFlow<Pair<Long, String>?>(null)
    val uiNotice: StateFlow<Pair<Long, String>?> = _uiNotice
    private var uiNoticeId: Long = 0L
    fun showUiNotice(message: String) { _uiNotice.value = ++uiNoticeId to message }
    fun clearUiNotice(id: Long) {
        if (_uiNotice.value?.first == id) _uiNotice.value = null
    }

    /** Onglet de navigation actif. */
    var activeNavTab: String = "Home"

    /** Moteur de téléchargement partagé et ses réglages (parallélisme, bande passante). */
    private var engine: FileDownloader? = null
    private var engineParallelism: Int? = null
    private var engineBandwidthMbps: Int? = null

    private val serviceScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Collaborateurs, créés dans le bloc init. */
    private lateinit var auth: AuthSessionManager
    private lateinit var catalog: LauncherStateStore
    private lateinit var content: ContentScanCache

    private lateinit var install: LaunchPreparer

    private lateinit var launch: GameLauncher
    private lateinit var modrinthInstallQueue: ModrinthInstallQueue
    private lateinit var packInstallQueue: PackInstallQueue

    /** Lignes du journal en direct. */
    val liveLog: StateFlow<List<String>> = LiveLog.lines

    /** Client Modrinth avec cache de métadonnées. */
    private val modrinthClient: ModrinthApi = ModrinthMetadataCache(ModrinthApiClient())
    private val versionCatalog: VersionCatalogService = VersionCatalogService()
    private val loaderVersionCatalog: LoaderVersionCatalog = LoaderVersionCatalog(versionCatalog, serviceScope)
    /** Révision du catalogue des versions de loader. */
    val loaderVersionCatalogRevision: StateFlow<Int> = loaderVersionCatalog.revision
    private val _modrinthPackUpdates = MutableStateFlow<Map<String, ModrinthVersionDetail>>(emptyMap())
    val modrinthPackUpdates: StateFlow<Map<String, ModrinthVersionDetail>> = _modrinthPackUpdates.asStateFlow()
    private val _launcherUpdateReady = MutableStateFlow(false)
    val launcherUpdateReady: StateFlow<Boolean> = _launcherUpdateReady
    private val _launcherUpdatePreparing = MutableStateFlow(false)
    val launcherUpdatePreparing: StateFlow<Boolean> = _launcherUpdatePreparing
    private val _requestExitForUpdate = MutableStateFlow(false)
    val requestExitForUpdate: StateFlow<Boolean> = _requestExitForUpdate

    private val _busyCancelable = MutableStateFlow(false)
    /** Vrai pendant une opération annulable. */
    val busyCancelable: StateFlow<Boolean> = _busyCancelable
    private val busyDepth = AtomicInteger(0)
    private val busyOperationIds = AtomicLong(0L)
    private val cancelableBusyJobs = ConcurrentHashMap<Long, Job>()

    /** État du splash de démarrage. */
    private val _startup = MutableStateFlow(StartupState())
    val startup: StateFlow<StartupState> = _startup

    private val _readiness = MutableStateFlow(ReadinessState())
    val readiness: StateFlow<ReadinessState> = _readiness
    private var prewarmJob: Job? = null
    private var bootstrapStarted = false
    /** Cache des installations Java découvertes. */
    private val javaDiscoveryCache = AtomicReference<List<JavaInstallation>>(emptyList())
    private var javaDiscoveryRefreshJob: Job? = null

    init {
        // Fournisseurs des diagnostics.
        DiagnosticsUploader.setProviders(
            base = { _config.value.websiteUrl },
            account = { accountStore.getAccount() },
            javaHint = { instanceId -> resolveJavaForTooling(instanceId).executable },
        )

        auth = AuthSessionManager(
            accounts = accountStore,
            config = { _config.value },
            onMicrosoftAuthFailure = { })

        catalog = LauncherStateStore(
            baseUrl = { _config.value.websiteUrl },
            instances = instanceManager)
        content = ContentScanCache(
            instances = instanceManager,
            modrinth = modrinthClient,
            engine = { engine() })

        install = LaunchPreparer(
            mcVersion = mcVersion,
            fabricLoader = fabricLoader,
            instances = instanceManager,
            config = { _config.value },
            engine = { engine() },
            discoverJava = { resolveJavaForTooling() },
            discoverJavaFor = { resolveJavaForTooling(it) },
            savePrepareCache = { catalog.saveFingerprintCache(it) },
            onAfterInstall = { refreshReadiness() })

        launch = GameLauncher(
            preparer = install,
            instances = instanceManager,
            config = { _config.value },
            discoverJavaFor = { resolveJavaForTooling(it) },
            scope = serviceScope,
            onAuthFailure = { instanceId ->
                if (_config.value.onlineMode) auth.clearAccountIfCurrent(instanceId)
            })

        // File d'installs Modrinth.
        modrinthInstallQueue = ModrinthInstallQueue(
            scope = serviceScope,
            install = { req ->
                installFromModrinthQueued(
                    instance = req.instance,
                    projectId = req.projectId,
                    versionId = req.versionId,
                    category = req.category,
                    title = req.title,
                )
            },
            onInstallFailed = { _, _ -> },
        )
        packInstallQueue = PackInstallQueue(
            scope = serviceScope,
            install = { pack -> installRemotePack(pack) },
            onPackFailed = { _, _ -> },
        )
    }

    private var lastProgressEmitMs: Long = 0L
    private var lastProgressFraction: Float = -1f
    private val launcherUpdatePrepareLock = Mutex()

    /** Entrées de la file d'installs de packs. */
    val packInstallQueueEntries: StateFlow<List<PackInstallQueue.Entry>>
        get() = packInstallQueue.entries
    val modrinthInstallQueueIds: StateFlow<Set<String>>
        get() = modrinthInstallQueue.pendingIds

    /** État du processus de jeu. */
    val gameProcess: StateFlow<GameProcessState> get() = launch.state
    val modpackUpdates: ModpackUpdateService
        get() = ModpackUpdateService(_config.value.websiteUrl)
    /** Profil du joueur. */
    val playerProfile: StateFlow<PlayerProfileSnapshot> get() = auth.profile

    companion object {
        private const val SPLASH_ANIMATION_MS = 300L
        private const val SPLASH_ONBOARDING_MS = 400L
        private const val PROGRESS_EMIT_INTERVAL_MS = 66L
        private const val PREWARM_START_DELAY_MS = 45_000L
        private const val PREWARM_UNFOCUSED_CANCEL_MS = 180_000L
        private const val PREWARM_FOCUS_POLL_MS = 5_000L
    }
}
