package dev.dorravo.launcher

import dev.dorravo.launcher.config.LauncherConfigStore
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.launch.LaunchSettings
import dev.dorravo.launcher.mrpack.PackRepairResult
import dev.dorravo.launcher.session.ContentScanCache
import dev.dorravo.launcher.session.LaunchPreparer
import dev.dorravo.launcher.update.LauncherUpdateOrchestrator
import dev.dorravo.launcher.update.PendingUpdate
import dev.dorravo.launcher.update.PendingUpdateStore
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow

class LauncherService {
    private val _config = MutableStateFlow(LauncherConfigStore.load())
    private val _statusMessage = MutableStateFlow("Готово")

    private lateinit var engine: FileDownloader
    private lateinit var install: LaunchPreparer
    private lateinit var content: ContentScanCache

    private val _launcherUpdateReady = MutableStateFlow(false)

    companion object

    // ── Обновления лаунчера -------------------------------------------------

    suspend fun prepareAndSpawnLauncherUpdate(): PendingUpdate = runBusy(
        "Подготовка обновления лаунчера…",
    ) {
        val info = launcherUpdate.value ?: error("Обновление лаунчера недоступно")
        val existing = PendingUpdateStore.read()
        val pending = if (existing != null &&
            existing.remoteVersion == info.remoteVersion &&
            PendingUpdateStore.isReadyForApply(existing)
        ) {
            existing.copy(pid = java.lang.ProcessHandle.current().pid()).also {
                PendingUpdateStore.write(it)
            }
        } else {
            prepareLauncherUpdateShared(info)
        }
        val withPid = pending.copy(
            pid = java.lang.ProcessHandle.current().pid(),
            spawnedAt = System.currentTimeMillis(),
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
        val info = launcherUpdate.value ?: error("Обновление лаунчера недоступно")
        val pending = prepareLauncherUpdateShared(info)
        _launcherUpdateReady.value = true
        java.nio.file.Path.of(pending.downloadedPath)
    }

    fun openLauncherUpdate(path: Path) {
        val file = path.toFile()
        if (!file.exists()) error("Файл обновления не найден")
        val os = System.getProperty("os.name").lowercase()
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
        generateSequence(Path.of(path)) { it.parent }
            .first { Files.exists(it) }
            .let { Files.getFileStore(it).usableSpace / (1024 * 1024 * 1024) }
    }.getOrNull()

    // ── Настройки запуска (per-instance) ------------------------------------

    fun saveInstanceLaunch(instanceId: String, settings: LaunchSettings) {
        LauncherConfigStore.saveLaunchSettings(instanceId, settings)
    }

    fun clearInstanceLaunch(instanceId: String) {
        LauncherConfigStore.resolveLaunchFile(instanceId).toFile().delete()
    }

    fun hasInstanceLaunchOverride(instanceId: String): Boolean =
        LauncherConfigStore.resolveLaunchFile(instanceId).let { Files.exists(it) }

    fun loadInstanceLaunch(instanceId: String): LaunchSettings =
        LauncherConfigStore.loadLaunchSettings(instanceId, _config.value)

    // ── Ремонт файлов -------------------------------------------------------

    suspend fun repairInstance(instance: LauncherInstance): PackRepairResult = runBusy("Проверка файлов…") {
        requireNotRunning(instance.id)
        val gameDir = java.nio.file.Paths.get(instance.gameDir)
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
        _statusMessage.value = when {
            !isModpack -> "Minecraft, загрузчик и моды проверены"
            result.repaired == 0 -> "Все ${result.checked} файлов в порядке"
            else -> "Восстановлено ${result.repaired} из ${result.checked} файлов"
        }
        result
    }

}
