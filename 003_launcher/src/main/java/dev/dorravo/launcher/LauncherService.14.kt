package dev.dorravo.launcher

import dev.dorravo.launcher.session.ContentScanCache
import dev.dorravo.launcher.session.LaunchPreparer
import dev.dorravo.launcher.instance.InstanceRegistry
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.loader.LoaderType
import dev.dorravo.launcher.modrinth.ModrinthApi
import dev.dorravo.launcher.modrinth.ModrinthProject
import dev.dorravo.launcher.modrinth.ModrinthResolver
import dev.dorravo.launcher.modrinth.ModrinthSearchResult
import dev.dorravo.launcher.modrinth.ModrinthVersionDetail
import dev.dorravo.launcher.version.FabricLoaderVersionInfo
import dev.dorravo.launcher.version.LoaderVersionCatalog
import dev.dorravo.launcher.version.VersionCatalogService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class LauncherService {
    suspend fun listMinecraftVersions(): List<String> = versionCatalog.listMinecraftVersions()

    suspend fun listLoaderVersions(loaderType: LoaderType, mcVersion: String): List<String> =
        versionCatalog.listLoaderVersions(loaderType, mcVersion)

    suspend fun listAllLoaderVersions(mcVersion: String): Map<LoaderType, List<String>> =
        versionCatalog.listAllLoaderVersions(mcVersion)

    suspend fun listFabricLoaderVersionsDetailed(mcVersion: String): List<FabricLoaderVersionInfo> =
        versionCatalog.listFabricLoaderVersionsDetailed(mcVersion)

    fun cachedLoaderVersions(mcVersion: String, loaderType: LoaderType): List<FabricLoaderVersionInfo>? =
        loaderVersionCatalog.cached(mcVersion, loaderType)

    fun isLoaderVersionsLoading(mcVersion: String, loaderType: LoaderType): Boolean =
        loaderVersionCatalog.isLoading(mcVersion, loaderType)

    fun ensureLoaderVersionsLoaded(mcVersion: String, loaderType: LoaderType) =
        loaderVersionCatalog.ensureLoaded(mcVersion, loaderType)

    suspend fun createBlankInstance(name: String, mcVersion: String, loaderType: LoaderType, loaderVersion: String?): LauncherInstance =
        runBusy("Создание «${name.trim()}»…", block = CreateInstance(name, loaderType, loaderVersion, mcVersion, this))

    suspend fun searchModrinth(
        query: String,
        projectType: String?,
        gameVersion: String?,
        loader: String?,
        limit: Int = 20,
        offset: Int = 0,
        index: String = "relevance",
    ): ModrinthSearchResult =
        content.searchModrinth(query, projectType, gameVersion, loader, limit, offset, index)

    suspend fun listModrinthVersions(instance: LauncherInstance, projectId: String): List<ModrinthVersionDetail> =
        content.fetchModrinthVersions(instance, projectId)

    /** Resolve a Modrinth id/slug to a project and require that it is a modpack. */
    suspend fun getModrinthPackProject(idOrSlug: String): ModrinthProject =
        modrinthClient.getProject(idOrSlug).also {
            require(it.projectType == "modpack") { "This Modrinth link is not a modpack" }
        }

    /** Versions of a modpack project that pass [ModrinthResolver.isRelease]. */
    suspend fun listModrinthPackVersions(projectId: String): List<ModrinthVersionDetail> =
        modrinthClient.getProjectVersions(projectId).filter { ModrinthResolver.isRelease(it) }

    private val instanceManager = InstanceRegistry()
    internal val _statusMessage = MutableStateFlow("")
    private val modrinthClient = ModrinthApi()
    private val loaderVersionCatalog = LoaderVersionCatalog()
    private val versionCatalog = VersionCatalogService()

    private lateinit var install: LaunchPreparer

    internal lateinit var content: ContentScanCache

    companion object

    /** Reconfigures an existing instance's runtime in the background. */
    fun updateInstanceRuntimeAsync(
        instanceId: String,
        name: String,
        mcVersion: String,
        loaderType: LoaderType,
        loaderVersion: String?,
        onDone: (() -> Unit)? = null,
    ) {
        enqueueWork("Update instance") {
            updateInstanceRuntime(instanceId, name, mcVersion, loaderType, loaderVersion)
            onDone?.let { withContext(Dispatchers.Main.immediate) { it() } }
        }
    }

    private suspend fun updateInstanceRuntime(
        instanceId: String,
        name: String,
        mcVersion: String,
        loaderType: LoaderType,
        loaderVersion: String?,
    ) {
        val existing = instanceManager.findInstance(instanceId)
            ?: error("Instance not found: $instanceId")
        require(instanceId != "default") { "Cannot reconfigure the default instance" }
        val trimmed = name.trim()
        require(trimmed.isNotEmpty()) { "Name must not be empty" }
        require(loaderType == LoaderType.VANILLA || !loaderVersion.isNullOrBlank()) {
            "Loader version required"
        }
        install.evictCache(existing)
        val updated = existing.copy(
            name = trimmed,
            mcVersion = mcVersion,
            loaderType = loaderType,
            loaderVersion = if (loaderType == LoaderType.VANILLA) null else loaderVersion,
        )
        instanceManager.saveInstance(updated)
        content.invalidate(instanceId)
        beginBackgroundActivity()
        try {
            prepareInstanceRuntime(updated, "Подготовка «$trimmed»")
            _statusMessage.value = "«$trimmed» обновлён"
        } finally {
            endBackgroundActivity()
        }
    }

}
