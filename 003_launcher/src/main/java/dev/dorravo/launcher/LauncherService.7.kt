package dev.dorravo.launcher

import dev.dorravo.launcher.config.JavaConfig
import dev.dorravo.launcher.download.DownloadProgress
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.mrpack.ModpackReader
import dev.dorravo.launcher.session.ContentScanCache
import dev.dorravo.launcher.session.ModpackCatalog
import dev.dorravo.launcher.update.RemoteModpack
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

// This section of LauncherService holds the busy and background task wrappers, the Java migration, and the entry points that import an mrpack or a remote pack. Members it uses that are declared in other sections of the class: val instanceManager · fun saveConfig(config: LauncherConfig) · fun beginInstanceOperation(instance: LauncherInstance, headline: String, initialPhase: String) · fun endInstanceOperation(instanceId: String) · fun beginBackgroundActivity() · fun endBackgroundActivity() · suspend fun ensureMinecraftReadyInternal(showReadyMessage: Boolean) · private suspend fun installRemotePackInternal(pack: RemoteModpack): LauncherInstance · suspend fun installMrpackFiles(mrpackPath: Path): LauncherInstance · private fun resetProgressThrottle() · fun packText(ru: String, en: String): String
class LauncherService(
    private val paths: LauncherPaths = LauncherPaths.defaults(),
) {
    companion object

    // Assigned during initialization elsewhere in the class.
    private lateinit var catalog: ModpackCatalog
    /**
     * Reading either lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var content: ContentScanCache

    /**
     * The config is read from disk once, when the service is constructed, so a store error
     * surfaces from the constructor.
     */
    private val _config = MutableStateFlow(LauncherConfigStore(paths).read())

    /**
     * Null means no download progress to show.
     */
    private val _progress = MutableStateFlow<DownloadProgress?>(null)

    private val _statusMessage = MutableStateFlow("")

    private val _isBusy = MutableStateFlow(false)

    private val _busyCancelable = MutableStateFlow(false)

    /**
     * Atomic so that concurrent increments and decrements are never lost.
     */
    private val busyDepth = AtomicInteger(0)

    private val busyOperationIds = AtomicLong(0)

    /**
     * Keys have the same Long type as busyOperationIds. ConcurrentHashMap rejects null keys and
     * values.
     */
    private val cancelableBusyJobs = ConcurrentHashMap<Long, Job>()


}
