package dev.dorravo.launcher

import dev.dorravo.launcher.instance.DisabledFiles
import dev.dorravo.launcher.session.ContentScanCache
import dev.dorravo.launcher.session.GameLauncher
import dev.dorravo.launcher.session.LauncherStateStore
import java.nio.file.Paths
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json

class LauncherService(
    private val config: LauncherConfig,
    private val mojang: MojangClient,
    private val accountManager: MinecraftAccountManager,
    private val java: JavaManager,
    private val installer: VanillaInstaller,
    private val modrinth: ModrinthModpackInstaller,
    private val archiveImporter: dev.dorravo.launcher.modpack.ModpackArchiveImporter,
    private val instanceManager: dev.dorravo.launcher.instance.InstanceRegistry,
    private val instances: kotlinx.coroutines.flow.StateFlow<List<dev.dorravo.launcher.instance.LauncherInstance>>
) {
    companion object

    sealed interface LaunchReadinessIssue {
        data object MissingMinecraft : LaunchReadinessIssue
        data object MissingJava : LaunchReadinessIssue
        data object MissingAccount : LaunchReadinessIssue
    }

    data class MinecraftVersionOption(
        val id: String,
        val label: String,
        val isLatestRelease: Boolean,
    )

    private val json = Json { ignoreUnknownKeys = true }

    internal lateinit var catalog: LauncherStateStore

    internal lateinit var content: ContentScanCache

    private val accountAuth = MinecraftAccountAuth(config)
    private lateinit var launch: GameLauncher
    internal val _statusMessage = MutableStateFlow("Minecraft Launcher готов")

    init {
        catalog = LauncherStateStore(config)
        content = ContentScanCache(config, json)
        launch = GameLauncher(config, catalog)
    }

    private suspend fun <T> runBusy(
        title: String,
        cancelable: Boolean = false,
        block: suspend () -> T,
    ): T {
        busyState.update {
            LauncherBusyState(
                title = title,
                progress = null,
                cancelable = cancelable,
            )
        }
        return try {
            block()
        } finally {
            busyState.value = null
            busyJob = null
        }
    }

    private data class AccountMetadata(
        val lastSelectedAccountId: String? = null,
    )

    private data class AuthSession(
        val profile: MinecraftProfile,
        val accessToken: String,
        val xuid: String? = null,
        val clientId: String? = null,
        val avatarUrl: String? = null,
    )

    suspend fun refreshModpackCatalog(
        instances: List<dev.dorravo.launcher.instance.LauncherInstance>? = null,
        force: Boolean = false
    ): Result<Unit> {
        return catalog.refreshInstanceUpdates(instances, force)
    }

    fun preferredLaunchInstance(): dev.dorravo.launcher.instance.LauncherInstance? =
        launch.selectInstance()

    suspend fun scanInstanceContentQuick(
        instance: dev.dorravo.launcher.instance.LauncherInstance
    ): dev.dorravo.launcher.instance.InstanceContentSummary =
        content.scanQuickSummary(instance)

    fun cachedInstanceContentSummary(instanceId: String): dev.dorravo.launcher.instance.InstanceContentSummary? =
        content.getCachedSummary(instanceId)

    suspend fun enrichInstanceContent(
        instance: dev.dorravo.launcher.instance.LauncherInstance,
        quick: dev.dorravo.launcher.instance.InstanceContentSummary
    ): dev.dorravo.launcher.instance.InstanceContentSummary =
        content.resolve(instance, quick)

    suspend fun scanInstanceContent(
        instance: dev.dorravo.launcher.instance.LauncherInstance,
    ): dev.dorravo.launcher.instance.InstanceContentSummary =
        content.scanSummary(instance)

    suspend fun installMissingDependency(
        instance: dev.dorravo.launcher.instance.LauncherInstance,
        dependency: dev.dorravo.launcher.instance.ModDependencyLink,
    ): dev.dorravo.launcher.instance.InstanceContentSummary =
        runBusy("Установка «${dependency.label}»…") {
            val summary = content.installDependency(instance, dependency)
            _statusMessage.value = "«${dependency.label}» установлен"
            summary
        }

    suspend fun updateContentEntry(
        instance: dev.dorravo.launcher.instance.LauncherInstance,
        entry: dev.dorravo.launcher.instance.InstanceContentEntry,
        versionId: String? = null
    ): dev.dorravo.launcher.instance.InstanceContentSummary = runBusy("Обновление…") {
        content.updateEntry(
            instance = instance,
            entry = entry,
            versionId = versionId
        )
    }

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
        content.invalidate(instance.id)
        val summary = content.scanSummary(instance)
        val updatable = summary.entries.filter { it.updateAvailable }
        val gameDir = Paths.get(instance.gameDir)
        val mutations = updatable.mapIndexed { index, entry ->
            val displayName = entry.modrinth?.title ?: displayContentName(entry.name)
            _statusMessage.value = "Обновление $displayName (${index + 1}/${updatable.size})…"
            content.resolveModpack(
                instance = instance,
                entry = entry
            )
        }
        content.invalidate(instance.id)
        content.updateSummary(
            instance = instance,
            instanceMods = gameDir,
            baseSummary = summary,
            mutations = mutations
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
        val name = newName.trim()
        require(name.isNotEmpty()) { "Name must not be empty" }
        val instance = instanceManager.findInstance(id)
            ?: error("Instance not found: $id")
        instanceManager.saveInstance(instance.copy(name = name))
    }

    fun setInstanceComment(
        id: String,
        comment: String?
    ) {
        val instance = instanceManager.findInstance(id)
            ?: error("Instance not found: $id")
        instanceManager.saveInstance(instance.copy(comment = comment?.trim()?.ifBlank { null }))
    }
}
