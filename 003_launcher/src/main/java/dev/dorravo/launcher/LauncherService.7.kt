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
    private lateinit var content: ContentScanCache

    private val _config = MutableStateFlow(LauncherConfigStore(paths).read())

    private val _progress = MutableStateFlow<DownloadProgress?>(null)

    private val _statusMessage = MutableStateFlow("")

    private val _isBusy = MutableStateFlow(false)

    private val _busyCancelable = MutableStateFlow(false)

    private val busyDepth = AtomicInteger(0)

    private val busyOperationIds = AtomicLong(0)

    private val cancelableBusyJobs = ConcurrentHashMap<Long, Job>()

    private suspend fun <T> runBusy(
        initialStatus: String,
        cancelable: Boolean = true,
        block: suspend () -> T,
    ): T {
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
            _statusMessage.value = "Отменено"
            throw e
        } catch (e: Exception) {
            FileLogger.error(initialStatus, e)
            throw e
        } finally {
            cancelableBusyJobs.remove(operationId)
            _busyCancelable.value = cancelableBusyJobs.isNotEmpty()
            if (busyDepth.decrementAndGet() <= 0) {
                busyDepth.set(0)
                _isBusy.value = false
                resetProgressThrottle()
                _progress.value = null
            }
        }
    }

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
            endBackgroundActivity()
            resetProgressThrottle()
            _progress.value = null
        }
    }

    suspend fun migrateJava(newPath: Path) {
        val current = _config.value
        if (current.java.managedByLauncher && current.java.path != null) {
            val oldPath = java.nio.file.Paths.get(current.java.path)
            dev.dorravo.launcher.java.JavaDownloader.migrateManagedJava(oldPath, newPath)
        }

        saveConfig(current.copy(
            java = JavaConfig(
                path = newPath.toString(),
                managedByLauncher = current.java.managedByLauncher,
            )
        ))
    }

    suspend fun importMrpack(mrpackPath: Path): LauncherInstance {
        val label = runCatching { ModpackReader.readManifest(mrpackPath).name }.getOrNull()
        val initial = label?.let {
            packText("Установка «$it»…", "Installing “$it”…")
        } ?: packText("Установка сборки…", "Installing modpack…")
        return runBusy(initial) {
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
            val instance = instanceManager.listInstances().firstOrNull { it.sourcePackId == pack.id }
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

}
