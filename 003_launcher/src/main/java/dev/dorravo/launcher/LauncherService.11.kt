/*
 * Holds the launcher's shared state flows and sets up, once per instance, the game directory,
 * download engine, font loaders, appearance and profiles. The installer flows are taken from
 * InstallerState, while status, busy and update flags live on this instance. ensureInitialized
 * runs its setup on the given scope under a mutex and calls syncAdoptedVersion before creating the
 * engine. reportError logs a failure and publishes the same text to statusMessage.
 */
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
    /**
     * These four flows point at InstallerState's flows, so every LauncherService instance sees the
     * same installer and font-provision values.
     */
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
        // Falls back to the exception's simple class name when there is no message, so an
        // IOException with a null message reported as "Download" becomes "Download: IOException".
        val message = "$context: ${error.message ?: error.javaClass.simpleName}"
        android.util.Log.e("LauncherService", message, error)
        _statusMessage.value = message
    }
    /**
     * Starts empty, and each reportError call replaces the previous message.
     */
    private val _statusMessage = MutableStateFlow("")
    val statusMessage: StateFlow<String> = _statusMessage
    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy
    private val _launcherUpdateReady = MutableStateFlow(false)
    val launcherUpdateReady: StateFlow<Boolean> = _launcherUpdateReady
    private val _launcherUpdatePreparing = MutableStateFlow(false)
    val launcherUpdatePreparing: StateFlow<Boolean> = _launcherUpdatePreparing
    private val _requestExitForUpdate = MutableStateFlow(false)

    /**
     * Volatile so the unlocked check in ensureInitialized sees the value the setup coroutine
     * writes.
     */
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
        // Calls made before the first setup finishes each launch a coroutine, and the second check
        // under initLock turns the later ones into no-ops.
        if (initialized) return
        scope.launch {
            initLock.withLock {
                if (initialized) return@withLock
                val installedGame = LauncherPaths.installedGame
                val devPath = LauncherPaths.devGamePath
                // Uses the installed game if it exists, otherwise the dev path if it exists,
                // otherwise the installed path even though it is missing.
                val dir =
                    when {
                        installedGame.exists() -> installedGame
                        devPath.exists() -> devPath
                        else -> installedGame
                    }
                LauncherPaths.ensureDirectories()
                syncAdoptedVersion(dir)
                engine = FileDownloader(dir)
                loader = JellyCatsFontLoader(engine!!)
                catHfFont = JellyCatsFontLoader.CatHfFont(engine!!)
                val launcherPreferences = LauncherPreferencesStore.load(context)
                LauncherAppearanceStore.applySelection(launcherPreferences.selectedAppearance)
                GameProfileStore.syncWithExisting(dir.listFiles())
                // Set only after every step succeeds, so an exception in setup leaves it false and
                // the next call runs setup again.
                initialized = true
            }
        }
    }

    /**
     * Reconciles the manifest version with the recorded install state, and changes state only when
     * the matching version is not executable.
     */
    fun syncAdoptedVersion(gameDir: File) {
        val config = LauncherConfig.load()
        val manifestVersion = GameManifestGuard.installedVersion(gameDir, config)
        val recordedVersion = InstallStateStore.readVersion(InstallStateStore.statePath(gameDir))
        // With manifest "1.2", a blank recorded version and no executable, the state is marked
        // installing at "1.2". If the manifest file fails to load, the method returns without
        // writing.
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
        // With a recorded version, no manifest version and no executable, the stale install state
        // is cleared.
        if (manifestVersion == null && !recordedVersion.isNullOrBlank() && !isExecutable(gameDir, recordedVersion)) {
            InstallStateStore.clear(InstallStateStore.statePath(gameDir))
        }
    }


    companion object
}
