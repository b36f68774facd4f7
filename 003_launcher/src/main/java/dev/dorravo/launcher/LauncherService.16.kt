package dev.dorravo.launcher

import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.auth.LauncherAccountStore
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.config.LauncherConfigStore
import dev.dorravo.launcher.download.DownloadProgress
import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.http.LauncherHttp
import dev.dorravo.launcher.instance.ContentType
import dev.dorravo.launcher.instance.InstanceContentSummary
import dev.dorravo.launcher.instance.InstanceRegistry
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.java.JavaInstallation
import dev.dorravo.launcher.modrinth.ModrinthInstallSource
import dev.dorravo.launcher.modrinth.ModrinthProject
import dev.dorravo.launcher.modrinth.ModrinthResolver
import dev.dorravo.launcher.modrinth.ModrinthVersionDetail
import dev.dorravo.launcher.session.ContentScanCache
import dev.dorravo.launcher.update.RemoteModpack
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class LauncherService(
    private val accountStore: LauncherAccountStore = LauncherAccountStore(),
    private val instanceManager: InstanceRegistry = InstanceRegistry()
) {
    internal val _config = MutableStateFlow(LauncherConfigStore.loadConfig())
    val config: StateFlow<LauncherConfig> = _config
    internal val _statusMessage = MutableStateFlow("Ready")
    private var engine: FileDownloader? = null
    internal val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal lateinit var content: ContentScanCache
    /** Running pre-warm job; cancelled on close. */
    private var prewarmJob: Job? = null

    private suspend fun importMrpackUrl(rawUrl: String): LauncherInstance {
        val source =
            ModrinthResolver.parseLink(rawUrl) as? ModrinthInstallSource.ArchiveSource
                ?: error("Expected a direct .mrpack URL")
        return runBusy(packText("Скачивание сборки…", "Downloading modpack…")) {
            val dest = LauncherPaths.downloadsDir.resolve("import-${UUID.randomUUID()}.mrpack")
            try {
                engine().downloadFile(DownloadTask(dest.fileName.toString(), source.url, dest))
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
            val summary = content.importModrinthPack(instance, projectId, versionId, type)
            _statusMessage.value = "«$title» установлен"
            summary
        }

    suspend fun deleteInstance(id: String) {
        withContext(Dispatchers.IO, DeleteInstance(id, this))
    }

    fun close() {
        prewarmJob?.cancel()
        prewarmJob = null
        serviceScope.cancel()
        engine = null
        LauncherHttp.close()
    }

    private fun mcVersionFor(instanceId: String): String =
        instanceManager.instances.value.firstOrNull { it.id == instanceId }?.mcVersion ?: "26.3"

    private fun selectAccount(account: LauncherAccount) {
        accountStore.save(account)
        val config = _config.value.copy(account = account)
        LauncherConfigStore.save(config)
        _config.value = config
        syncDisplayUi()
    }

    private fun javaForInstance(instance: LauncherInstance): JavaInstallation =
        resolveJavaForInstance(instance)

    private fun forwardInstallStatus(message: String) {
        onInstallStatus(message)
    }

    private fun javaForInstanceLaunch(instance: LauncherInstance): JavaInstallation =
        resolveJavaForInstance(instance)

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
        return instance.copy(name = name, sha256 = modpack.sha256, version = version)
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

    companion object
}
