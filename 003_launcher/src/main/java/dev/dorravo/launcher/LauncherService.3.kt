package dev.dorravo.launcher

import dev.dorravo.launcher.auth.AccountType
import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.instance.ModDependencyLink
import dev.dorravo.launcher.instance.ContentType
import dev.dorravo.launcher.instance.InstanceContentEntry
import dev.dorravo.launcher.instance.InstanceContentSummary
import dev.dorravo.launcher.loader.LoaderType
import dev.dorravo.launcher.modrinth.ModrinthInstallQueue
import dev.dorravo.launcher.session.AuthSessionManager
import dev.dorravo.launcher.update.PackInstallQueue
import dev.dorravo.launcher.update.RemoteModpack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LauncherService {
    private lateinit var auth: AuthSessionManager
    private lateinit var modrinthInstallQueue: ModrinthInstallQueue
    private lateinit var packInstallQueue: PackInstallQueue

    fun launchPreferredAsync() {
        enqueueWork(
            label = "Launch Minecraft",
            block = { launchPreferred() },
        )
    }

    fun installFromModrinthAsync(
        instance: LauncherInstance,
        projectId: String,
        versionId: String?,
        category: ContentType,
        displayName: String? = null,
        onSuccess: ((InstanceContentSummary) -> Unit)? = null,
    ) {
        modrinthInstallQueue.enqueue(
            ModrinthInstallQueue.InstallRequest(
                instance = instance,
                projectId = projectId,
                versionId = versionId,
                category = category,
                displayName = displayName ?: projectId,
                onSuccess = onSuccess,
            ),
        )
    }

    fun createBlankInstanceAsync(
        name: String,
        mcVersion: String,
        loaderType: LoaderType,
        loaderVersion: String?,
        onSuccess: () -> Unit,
    ) {
        enqueueWork(
            label = "Create instance",
            onSuccess = onSuccess,
            block = {
                createBlankInstance(
                    name = name,
                    mcVersion = mcVersion,
                    loaderType = loaderType,
                    loaderVersion = loaderVersion,
                )
            },
        )
    }

    fun installRemotePackAsync(
        pack: RemoteModpack,
        onSuccess: (() -> Unit)? = null,
        onFinished: (() -> Unit)? = null,
    ): Boolean = packInstallQueue.enqueue(pack = pack, onSuccess = onSuccess, onFinished = onFinished)

    fun removeQueuedPackInstall(packId: String): Boolean = packInstallQueue.remove(packId)

    fun repairInstanceAsync(
        instance: LauncherInstance,
        onSummary: ((InstanceContentSummary) -> Unit)? = null,
        onFinished: (() -> Unit)? = null,
    ) {
        enqueueWork(
            label = "Repair pack ${instance.name}",
            onFinished = onFinished,
            block = {
                repairInstance(instance)
                // Rescan after the repair so the callback sees the current content
                val summary = scanInstanceContent(instance)
                if (onSummary != null) {
                    withContext(Dispatchers.Main.immediate, InstanceCallbackTask(onSummary, summary))
                }
            },
        )
    }

    fun updatePackAndContentAsync(
        instance: LauncherInstance,
        packUpdate: RemoteModpack?,
        updateContent: Boolean,
        onSummary: ((InstanceContentSummary) -> Unit)? = null,
        onFinished: (() -> Unit)? = null,
    ) {
        enqueueWork(
            label = "Update ${instance.name}",
            onFinished = onFinished,
            block = {
                if (packUpdate != null) {
                    installRemotePack(instance, packUpdate)
                }
                if (updateContent) {
                    repairInstance(instance)
                }
                val summary = scanInstanceContent(getInstance(instance.id) ?: instance)
                if (onSummary != null) {
                    withContext(Dispatchers.Main.immediate) {
                        onSummary.invoke(summary)
                    }
                }
            },
        )
    }

    fun installMissingDependencyAsync(
        instance: LauncherInstance,
        link: ModDependencyLink,
        onSummary: ((InstanceContentSummary) -> Unit)? = null,
        onFinished: (() -> Unit)? = null,
    ) {
        enqueueWork(
            label = "Install ${link.label}",
            onFinished = onFinished,
            block = {
                val summary = installMissingDependency(instance, link)
                if (onSummary != null) {
                    withContext(Dispatchers.Main.immediate, CallbackInvoker(onSummary, summary))
                }
            },
        )
    }

    fun updateContentEntryAsync(
        instance: LauncherInstance,
        entry: InstanceContentEntry,
        versionId: String? = null,
        onSummary: ((InstanceContentSummary) -> Unit)? = null,
        onFinished: (() -> Unit)? = null,
    ) {
        enqueueWork(
            label = "Update ${entry.name}",
            onFinished = onFinished,
            block = {
                val summary = updateContentEntry(instance, entry, versionId)
                if (onSummary != null) {
                    withContext(Dispatchers.Main.immediate) { onSummary(summary) }
                }
            },
        )
    }

    suspend fun refreshPlayerProfile(force: Boolean = false) {
        auth.refreshProfile(force)
    }

    fun isServerAuthenticated(): Boolean = auth.isHorizonAccount()

    suspend fun loginWithPassword(
        username: String?,
        password: String?,
    ): LauncherAccount {
        val account = auth.loginWithPassword(username, password)
        if (account.type == AccountType.HORIZON) {
            startBackgroundPrewarm()
        }
        return account
    }
}
