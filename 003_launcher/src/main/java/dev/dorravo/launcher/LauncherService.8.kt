package dev.dorravo.launcher

import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.instance.InstanceRegistry
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.mrpack.ModpackInstaller
import dev.dorravo.launcher.mrpack.MrpackInstaller
import dev.dorravo.launcher.recovery.JournalStore
import dev.dorravo.launcher.session.AuthSessionManager
import dev.dorravo.launcher.session.ContentScanCache
import dev.dorravo.launcher.session.GameLauncher
import dev.dorravo.launcher.session.LaunchPreparer
import dev.dorravo.launcher.session.LauncherStateStore
import dev.dorravo.launcher.storage.LauncherPaths
import dev.dorravo.launcher.update.RemoteModpack
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.flow.MutableStateFlow

class LauncherService private constructor(context: Context) {
    private val _config = MutableStateFlow(ConfigManager(context).currentConfig)

    private val _statusMessage = MutableStateFlow("Готов")

    private lateinit var engine: FileDownloader
    private lateinit var auth: AuthSessionManager
    val instanceManager = InstanceRegistry(this)
    private lateinit var catalog: LauncherStateStore
    private lateinit var content: ContentScanCache
    private lateinit var install: LaunchPreparer
    private lateinit var launch: GameLauncher

    companion object

    // Pack files must not be touched while the game of that instance is running.
    private fun requireNotRunning(instanceId: String) {
        val process = gameProcess.value
        require(!(process != null && process.isRunning && process.instanceId == instanceId)) {
            "Закройте игру перед обновлением или проверкой файлов сборки."
        }
    }

    private suspend fun installRemotePackInternal(pack: RemoteModpack): LauncherInstance {
        val existing = instanceManager.listInstances().firstOrNull { it.sourcePackId == pack.id }
        existing?.let { requireNotRunning(it.id) }
        ensureMinecraftReadyInternal(showReadyMessage = false)
        val tmpDir = LauncherPaths.downloadsDir
        val mrpackPath = tmpDir.resolve("${pack.id}-${pack.version}.mrpack")

        dev.dorravo.launcher.http.OriginChecker.requireSameOrigin(
            _config.value.websiteUrl,
            pack.url,
            "Сборка «${pack.name}»",
        )

        onInstallStatus("Скачивание «${pack.name}»…")
        engine().downloadFile(
            DownloadTask(
                taskId = pack.name,
                url = pack.url,
                destination = mrpackPath,
                expectedSha256 = pack.sha256.ifBlank { null },
            ),
        )

        val installed = instanceManager.listInstances().firstOrNull { it.sourcePackId == pack.id }
        val instance =
            if (installed == null) {
                val fresh = installMrpackFiles(mrpackPath)
                val updated = fresh.copy(
                    sha256 = pack.sha256,
                    sourcePackId = pack.id,
                    sourcePackVersion = pack.version,
                )
                instanceManager.saveInstance(updated)
                updated
            } else {
                val gameDir = Paths.get(installed.gameDir)
                val updated =
                MrpackInstaller(engine(), instanceManager)
                        .installPack(
                            mrpackPath,
                            gameDir,
                            transform = { inst ->
                                inst.copy(
                                    sha256 = pack.sha256,
                                    sourcePackId = pack.id,
                                    sourcePackVersion = pack.version,
                                )
                            },
                            onStatus = { message -> onInstallStatus(message) },
                        )
                install.evictCache(installed)
                install.evictCache(updated)
                updated.copy(
                    name = pack.name,
                    sha256 = pack.sha256,
                    sourcePackVersion = pack.version,
                )
                    .also { instanceManager.saveInstance(it) }
            }
        content.invalidate(instance.id)
        catalog.recomputeModpackUpdates()
        _statusMessage.value = "«${pack.name}» установлена"
        return instance
    }

    internal suspend fun installMrpackFiles(mrpackPath: Path): LauncherInstance =
        ModpackInstaller(engine(), instanceManager).installModpack(
            mrpackPackagePath = mrpackPath,
            locale = _config.value.ui.locale,
            onStatus = ::onInstallStatus,
        )

    suspend fun launchInstance(
        instance: LauncherInstance,
        account: LauncherAccount = auth.requireHorizonAccount(),
    ): Process =
        runBusy("Запуск «${instance.name}»…") {
            beginInstanceOperation(instance, "Запуск «${instance.name}»", "Проверка Java…")
            try {
                JournalStore
                    .load(MrpackInstaller.packDirName(Paths.get(instance.gameDir)))
                    ?.let { entry ->
                        onInstallStatus("Завершение прерванного обновления…")
                        MrpackInstaller(engine(), instanceManager).applyJournalAsync(entry)
                    }
                val launchInstance = currentInstanceForLaunch(instance)
                ensureJavaForInstance(launchInstance)
                val resolved = install.resolveLaunch(launchInstance)
                onInstallStatus("Запуск Minecraft…")
                launch.launch(launchInstance, account, resolved)
            } finally {
                endInstanceOperation(instance.id)
            }
        }
}
