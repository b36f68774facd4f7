package dev.dorravo.launcher

import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.modrinth.ModrinthProject
import dev.dorravo.launcher.modrinth.ModrinthResolver
import dev.dorravo.launcher.modrinth.ModrinthVersionDetail
import dev.dorravo.launcher.update.PackInstallQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

// Modrinth pack entry points of LauncherService: queueing installs, updates and imports,
// the update check, and a locale-aware text helper.
// Members used here but declared in other parts of the class:
//   val instanceManager
//   suspend fun importMrpack(path: Path): LauncherInstance
//   suspend fun getModrinthPackProject(idOrSlug: String): ModrinthProject
//   suspend fun listModrinthPackVersions(projectId: String): List<ModrinthVersionDetail>
//   private suspend fun importMrpackUrl(rawUrl: String): LauncherInstance
//   private suspend fun installModrinthPack(project: ModrinthProject, version: ModrinthVersionDetail, updateInstanceId: String?): LauncherInstance
class LauncherService {
    private val _config = MutableStateFlow(LauncherConfig())
    private val _modrinthPackUpdates = MutableStateFlow<Map<String, ModrinthVersionDetail>>(emptyMap())

    private lateinit var packInstallQueue: PackInstallQueue

    companion object

    /** Проверить обновления Modrinth-паков и сохранить найденные версии в состояние. */
    suspend fun refreshModrinthPackUpdates() = withContext(Dispatchers.IO) {
        val installed = instanceManager.instances().filter { it.modrinthProjectId != null && it.modrinthVersionId != null }
        val versionCache = mutableMapOf<String, List<ModrinthVersionDetail>>()
        val updates = mutableMapOf<String, ModrinthVersionDetail>()

        for (instance in installed) {
            val projectId = instance.modrinthProjectId ?: continue
            val versions = versionCache.getOrPut(projectId) {
                runCatching { listModrinthPackVersions(projectId) }
                    .onFailure { FileLogger.warn("Modrinth update check for $projectId failed", it) }
                    .getOrDefault(emptyList())
            }
            val selected = ModrinthResolver.selectVersion(instance, versions) ?: continue
            val current = versions.firstOrNull { it.id == instance.modrinthVersionId }
            if (current != null && selected.id != current.id) {
                val selectedDate = selected.datePublished ?: ""
                val currentDate = current.datePublished ?: ""
                if (selectedDate > currentDate) updates[instance.id] = selected
            }
        }

        _modrinthPackUpdates.value = updates
    }

    /** Ставит в очередь установку/переустановку Modrinth-пака. */
    fun installModrinthPackAsync(
        project: ModrinthProject,
        version: ModrinthVersionDetail,
        updateInstanceId: String? = null
    ): Boolean {
        val dedupKey = if (updateInstanceId != null) {
            "modrinth-update:$updateInstanceId"
        } else {
            "modrinth:${project.id}:${version.id}"
        }
        return packInstallQueue.enqueueCustom(dedupKey, project.title, {
            installModrinthPack(project, version, updateInstanceId)
        })
    }

    fun updateModrinthPackAsync(instance: LauncherInstance, version: ModrinthVersionDetail): Boolean {
        val projectId = instance.modrinthProjectId ?: return false
        return packInstallQueue.enqueueCustom("modrinth-update:${instance.id}", instance.name, {
            val project = getModrinthPackProject(projectId)
            installModrinthPack(project, version, instance.id)
        })
    }

    fun importMrpackUrlAsync(url: String): Boolean =
        packInstallQueue.enqueueCustom("mrpack-url:${java.util.UUID.randomUUID()}", "Import .mrpack", {
            importMrpackUrl(url)
        })

    fun importMrpackFileAsync(path: String): Boolean {
        val name = "mrpack-file:${java.util.UUID.randomUUID()}"
        return packInstallQueue.enqueueCustom(name, java.nio.file.Paths.get(path).fileName.toString(), {
            importMrpack(java.nio.file.Paths.get(path))
        })
    }

    private fun packText(ru: String, en: String): String = if (_config.value.ui.locale == "en") en else ru
}
