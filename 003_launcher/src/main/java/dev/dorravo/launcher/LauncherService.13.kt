/*
 * Coordinates launcher work around one shared configuration, building a state store, a content
 * scan cache and a game launcher from it at construction. Long operations run through runBusy,
 * which publishes a busy state before the block and clears it afterwards. Instance comments are
 * normalized and saved back through the instance registry.
 */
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

    /**
     * Sealed, so a when over these three cases can be exhaustive without an else branch.
     */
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

    /**
     * Decoding with this instance skips JSON fields that have no matching property instead of
     * failing; it is handed to ContentScanCache.
     */
    private val json = Json { ignoreUnknownKeys = true }

    internal lateinit var catalog: LauncherStateStore

    internal lateinit var content: ContentScanCache

    private val accountAuth = MinecraftAccountAuth(config)
    private lateinit var launch: GameLauncher
    internal val _statusMessage = MutableStateFlow("Minecraft Launcher готов")

    /**
     * catalog must be assigned before launch, because GameLauncher receives it.
     */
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
        // Progress starts as null until the block reports any.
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

    fun setInstanceComment(
        id: String,
        comment: String?
    ) {
        val instance = instanceManager.findInstance(id)
            ?: error("Instance not found: $id")
        /**
         * "  note " is saved as "note", "   " and null become null, and an unknown id throws
         * IllegalStateException before anything is saved.
         */
        instanceManager.saveInstance(instance.copy(comment = comment?.trim()?.ifBlank { null }))
    }
}
