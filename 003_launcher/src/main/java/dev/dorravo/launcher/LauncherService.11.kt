package dev.dorravo.launcher

import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.paths.LauncherDirectories
import dev.dorravo.launcher.update.LauncherUpdateInfo
import dev.dorravo.launcher.update.LauncherUpdateOrchestrator
import dev.dorravo.launcher.update.LauncherUpdateService
import dev.dorravo.launcher.update.PendingUpdate
import dev.dorravo.launcher.update.PendingUpdateStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LauncherService(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    val installerState: StateFlow<InstallState?> = InstallerState.state
    val setupProgress: StateFlow<LauncherSetupProgress?> = InstallerState.setupProgress
    val fontProvisionCompleted: StateFlow<Int> = InstallerState.fontProvisionCompleted
    val fontProvisionTotal: StateFlow<Int> = InstallerState.fontProvisionTotal
    private val lockFile = File(LauncherPaths.root, "launcher.lock")
    private val initLock = Mutex()
    private val launcherUpdatePrepareLock = Mutex()

    fun reportError(
        context: String,
        error: Throwable,
    ) {
        val message = "$context: ${error.message ?: error.javaClass.simpleName}"
        android.util.Log.e("LauncherService", message, error)
        _statusMessage.value = message
    }
    private val _statusMessage = MutableStateFlow("")
    val statusMessage: StateFlow<String> = _statusMessage
    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy
    private val _launcherUpdateReady = MutableStateFlow(false)
    val launcherUpdateReady: StateFlow<Boolean> = _launcherUpdateReady
    private val _launcherUpdatePreparing = MutableStateFlow(false)
    val launcherUpdatePreparing: StateFlow<Boolean> = _launcherUpdatePreparing
    private val _requestExitForUpdate = MutableStateFlow(false)

    @Volatile
    private var initialized = false

    @Volatile
    private var appliedFontFingerprint: String? = null

    @Volatile
    private var appliedStylesheetFingerprint: String? = null
    private var engine: FileDownloader? = null
    private var loader: JellyCatsFontLoader? = null
    private var catHfFont: JellyCatsFontLoader.CatHfFont? = null
    private val serviceScope: CoroutineScope = scope

    fun ensureInitialized() {
        if (initialized) return
        scope.launch {
            initLock.withLock {
                if (initialized) return@withLock
                val installedGame = LauncherPaths.installedGame
                val devPath = LauncherPaths.devGamePath
                val dir =
                    when {
                        installedGame.exists() -> installedGame
                        devPath.exists() -> devPath
                        else -> installedGame
                    }
                LauncherPaths.ensureDirectories(dir)
                syncAdoptedVersion(dir)
                engine = FileDownloader(dir)
                loader = JellyCatsFontLoader(engine!!)
                catHfFont = JellyCatsFontLoader.CatHfFont(engine!!)
                val launcherPreferences = LauncherPreferencesStore.load(context)
                LauncherAppearanceStore.applySelection(launcherPreferences.selectedAppearance)
                GameProfileStore.syncWithExisting(dir.listFiles())
                initialized = true
            }
        }
    }

    fun syncAdoptedVersion(gameDir: File) {
        val config = LauncherConfig.load()
        val manifestVersion = GameManifestGuard.installedVersion(gameDir, config)
        val recordedVersion = InstallStateStore.readVersion(InstallStateStore.statePath(gameDir))
        if (manifestVersion != null && recordedVersion.isNullOrBlank() && !isExecutable(gameDir, manifestVersion)) {
            val manifest = GameManifestGuard.load(GameManifestGuard.manifestFile(gameDir)) ?: return
            InstallStateStore.markInstalling(
                dir = gameDir,
                file = InstallStateStore.statePath(gameDir),
                version = manifestVersion,
                installProfile = InstallProfileStore.read(gameDir),
                managedBrowserJcefRuntime = manifest.managedBrowserJcefRuntime,
            )
            return
        }
        if (manifestVersion == null && !recordedVersion.isNullOrBlank() && !isExecutable(gameDir, recordedVersion)) {
            InstallStateStore.clear(InstallStateStore.statePath(gameDir))
        }
    }

    private fun maybeStartBackgroundUpdateDownload() {
        val update = launcherUpdate.value ?: return
        if (_launcherUpdateReady.value || _launcherUpdatePreparing.value || _isBusy.value) return
        val pending = PendingUpdateStore.read()
        if (pending != null &&
            pending.remoteVersion == update.remoteVersion &&
            PendingUpdateStore.isReadyForApply(pending)
        ) {
            _launcherUpdateReady.value = true
            return
        }
        if (!_launcherUpdatePreparing.compareAndSet(false, true)) return
        serviceScope.launch {
            try {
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
        if (pending.finalizeStartedAtEpochMs <= 0L) return
        if (!LauncherUpdateService.isNewer(pending.remoteVersion, "3.7.0")) {
            PendingUpdateStore.clear()
            return
        }
        PendingUpdateStore.write(pending.copy(finalizeStartedAtEpochMs = 0L))
        val logPath = LauncherDirectories.logsDir().resolve("updater.log")
        reportError(
            "Обновление лаунчера",
            IllegalStateException(
                "Обновление до ${pending.remoteVersion} не применилось. Подробности: $logPath",
            ),
        )
    }

    private suspend fun prepareLauncherUpdateShared(update: LauncherUpdateInfo): PendingUpdate {
        return launcherUpdatePrepareLock.withLock {
            PendingUpdateStore.read()?.takeIf {
                it.remoteVersion == update.remoteVersion &&
                    PendingUpdateStore.isReadyForApply(it)
            } ?: LauncherUpdateOrchestrator.prepare(update, engine()) { status ->
                _statusMessage.value = status
            }
        }
    }

    fun syncLauncherUpdateReady() {
        _launcherUpdateReady.value =
            PendingUpdateStore.read()?.let(PendingUpdateStore::isReadyForApply) ?: false
    }

    fun applyLauncherUpdateAsync(onComplete: (() -> Unit)? = null) {
        serviceScope.launch {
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

    companion object
}
