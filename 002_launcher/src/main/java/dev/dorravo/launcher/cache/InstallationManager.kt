/*
 * Installs Minecraft and a chosen mod loader (Vanilla, Fabric, Forge or NeoForge) for an instance,
 * then builds a LaunchSpec and caches it in memory by loader type, loader version and Minecraft
 * version. prepare makes sure the stored "default" instance exists and resolves its loader. reload
 * and invalidate drop cached specs so the next resolveLoader runs the installers again. Progress
 * text goes to statusListener, and onReady is called after a spec is built. isInstalled only
 * checks ready-marker files on disk and never reads the cache.
 */
package dev.dorravo.launcher.cache

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.download.Downloader
import dev.dorravo.launcher.fabric.FabricLoaderInstaller
import dev.dorravo.launcher.forge.ForgeInstaller
import dev.dorravo.launcher.forge.ForgeVersionRules
import dev.dorravo.launcher.installation.InstallationChecker
import dev.dorravo.launcher.installation.InstallationStatus
import dev.dorravo.launcher.instance.InstanceStore
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.java.JavaDiscovery
import dev.dorravo.launcher.java.JavaInstallation
import dev.dorravo.launcher.launch.LaunchArguments
import dev.dorravo.launcher.loader.LaunchSpec
import dev.dorravo.launcher.loader.LoaderType
import dev.dorravo.launcher.minecraft.MinecraftInstaller
import dev.dorravo.launcher.minecraft.VersionFiles
import dev.dorravo.launcher.neoforge.NeoForgeInstaller

import java.nio.file.Files
import java.nio.file.Path

/**
 * Orchestrates Minecraft, mod loader and default instance installation.
 * Caches launch specs per instance and emits user-facing progress messages.
 */
class InstallationManager(
    private val defaultMcVersion: String,
    private val defaultFabricVersion: String,
    private val store: InstanceStore,
    private val configProvider: () -> LauncherConfig,
    private val manifestProvider: () -> Downloader,
    private val javaProvider: () -> JavaInstallation?,
    private val javaResolver: (LauncherInstance) -> JavaInstallation,
    private val statusListener: (String) -> Unit,
    private val onReady: () -> Unit
) {
    /**
     * In-memory cache of built specs, keyed by cacheKey. It is only filled at the end of a
     * successful resolveLoader, and reload and invalidate remove entries from it.
     */
    private val loaders = mutableMapOf<String, LaunchSpec>()

    /**
     * Resolves the default instance first, so its Fabric version and Minecraft version always
     * match the constructor defaults before anything is installed. On a cache miss, onReady runs
     * twice: once inside resolveLoader and once here.
     */
    suspend fun prepare(reportReady: Boolean) {
        val instance = ensureDefaultInstance()
        resolveLoader(instance)
        onReady()
        if (reportReady) statusListener("Minecraft $defaultMcVersion готов")
    }

    /**
     * Returns the cached spec if there is one. Otherwise it installs base Minecraft, then runs the
     * installer for the loader type and caches the result. Any error() call throws before the
     * cache write, so a failed install is never cached.
     */
    suspend fun resolveLoader(instance: LauncherInstance): LaunchSpec {
        // A blank mcVersion falls back to the default, which matches how cacheKey and isInstalled
        // read it.
        val mcVersion = instance.mcVersion.ifBlank { defaultMcVersion }
        val loaderType = instance.resolvedLoaderType()
        val loaderVersion = instance.loaderVersion
        val cacheKey = cacheKey(instance)
        loaders[cacheKey]?.let { return it }

        val downloader = manifestProvider()
        statusListener("Загрузка манифеста версий…")
        val minecraftInstaller = MinecraftInstaller(mcVersion, downloader)
        // Base Minecraft is installed for every loader type, and each branch below reuses the
        // result as baseVersion.
        val baseVersion =
            minecraftInstaller.install { status -> statusListener(status) }

        val spec = when (loaderType) {
            LoaderType.VANILLA -> {
                statusListener("Подготовка Vanilla $mcVersion…")
                // Vanilla gets a synthetic versionId, "vanilla-<mc>". The same id also names its
                // natives directory.
                val launch = LaunchSpec(
                    mcVersion = mcVersion,
                    mainClass = baseVersion.profile.mainClass,
                    classpath = LaunchArguments.buildArguments(baseVersion),
                    baseVersion = baseVersion,
                    versionId = "vanilla-$mcVersion"
                )
                VersionFiles.linkVersionFiles(baseVersion, nativesDir("vanilla-$mcVersion"))
                launch
            }
            LoaderType.FABRIC -> {
                // A null version falls back to the default here, but cacheKey uses "" for null. So
                // a null version and the explicit default version are stored under separate keys.
                val modVersion = loaderVersion ?: defaultFabricVersion
                statusListener("Установка Fabric $modVersion…")
                val fabricInstaller = FabricLoaderInstaller(mcVersion, modVersion, downloader)
                val launch = fabricInstaller.install(baseVersion)
                // The loader's versionId has ':' replaced with '_', both for the natives directory
                // and for the spec's versionId. Its original form is kept as mcVersion.
                VersionFiles.linkVersionFiles(launch, nativesDir(launch.versionId.replace(':', '_')))
                val spec = LaunchSpec(
                    mcVersion = launch.versionId,
                    mainClass = launch.mainClass,
                    classpath = LaunchArguments.buildArguments(launch),
                    baseVersion = baseVersion,
                    versionId = launch.versionId.replace(':', '_')
                )
                spec
            }
            LoaderType.FORGE -> {
                // Forge has no default version, so a null loaderVersion throws here. isInstalled
                // reports the same case as not installed.
                val modVersion = loaderVersion ?: error("Forge version required")
                val forgeInstaller = ForgeInstaller(mcVersion, modVersion, downloader)
                forgeInstaller.setStatusListener { msg -> statusListener(msg) }
                // A Java path is set only when ForgeVersionRules says this Minecraft version does
                // not bundle its own Java. Otherwise the installer gets no explicit path.
                if (!ForgeVersionRules.bundlesOwnJava(mcVersion)) {
                    val java = javaProvider() ?: error("Java 17+ not found for Forge installer")
                    val javaExe = JavaDiscovery.javaExecutable(java.path) ?: error("Java executable not found")
                    forgeInstaller.setJavaPath(javaExe)
                }
                statusListener("Установка Forge $modVersion…")
                val launch = forgeInstaller.install(baseVersion)
                VersionFiles.linkForgeVersionFiles(launch, nativesDir(launch.versionId.replace(':', '_')))
                // JVM template arguments are filtered through selectLibraries against the
                // libraries directory. If the profile has no arguments block, both templates
                // become empty lists.
                val jvm = launch.arguments?.jvm
                    ?.let { ForgeInstaller.selectLibraries(it, launch.layout.librariesDir) }
                    ?: emptyList()
                val game = launch.arguments?.game ?: emptyList()
                // usesInjectedFml is derived from whether the install produced a jvmFileArgument.
                // That value and forcedJavaVersion are passed through only for Forge.
                val spec = LaunchSpec(
                    mcVersion = launch.versionId,
                    mainClass = launch.mainClass,
                    classpath = LaunchArguments.buildForgeArguments(launch),
                    baseVersion = baseVersion,
                    versionId = launch.versionId.replace(':', '_'),
                    templateJvm = jvm,
                    templateGame = game,
                    usesInjectedFml = launch.jvmFileArgument != null,
                    forcedJavaVersion = launch.forcedJavaVersion,
                    jvmFileArgument = launch.jvmFileArgument
                )
                spec
            }
            LoaderType.NEOFORGE -> {
                val modVersion = loaderVersion ?: error("NeoForge version required")
                // Unlike Forge, NeoForge always needs a Java executable. It is checked before the
                // status message, so a missing Java fails before any NeoForge work starts.
                val java = javaProvider() ?: error("Java 17+ not found for NeoForge installer")
                val javaExe = JavaDiscovery.javaExecutable(java.path) ?: error("Java executable not found")
                statusListener("Установка NeoForge $modVersion…")
                val neoForgeInstaller = NeoForgeInstaller(mcVersion, modVersion, downloader)
                neoForgeInstaller.setLogger { msg -> statusListener(msg) }
                neoForgeInstaller.setJavaPath(javaExe)
                val launch = neoForgeInstaller.install(baseVersion)
                VersionFiles.linkVersionFiles(launch, nativesDir(launch.versionId.replace(':', '_')))
                val jvm =
                    launch.arguments?.jvm?.let { NeoForgeInstaller.resolveArguments(it, launch.layout.librariesDir) } ?: emptyList()
                val game = launch.arguments?.game ?: emptyList()
                LaunchSpec(
                    mcVersion = launch.versionId,
                    mainClass = launch.mainClass,
                    classpath = LaunchArguments.buildArguments(launch),
                    baseVersion = baseVersion,
                    versionId = launch.versionId.replace(':', '_'),
                    templateJvm = jvm,
                    templateGame = game
                )
            }
        }

        // The cache is written only after the branch returns normally.
        loaders[cacheKey] = spec
        onReady()
        return spec
    }

    /**
     * Drops the cached spec before resolving, which forces a full pass through the installers.
     * Those installers decide from their own ready markers whether any work remains.
     */
    suspend fun reload(instance: LauncherInstance): LaunchSpec {
        val cacheKey = cacheKey(instance)
        loaders.remove(cacheKey)
        statusListener("Проверка Minecraft и загрузчика…")
        return resolveLoader(instance)
    }

    // Key format: LOADER@loaderVersion@mcVersion
    private fun cacheKey(instance: LauncherInstance): String =
        "${instance.resolvedLoaderType().name}@${instance.loaderVersion ?: ""}@${instance.mcVersion.ifBlank { defaultMcVersion }}"

    /**
     * Checks files only. The Minecraft marker must exist first, then the marker for the loader.
     * Fabric falls back to the default version, just as resolveLoader does.
     */
    fun isInstalled(instance: LauncherInstance): Boolean {
        val mcVersion = instance.mcVersion.ifBlank { defaultMcVersion }
        val marker = MinecraftInstaller.getReadyMarkerPath(mcVersion)
        if (!Files.exists(marker)) return false

        return when (instance.resolvedLoaderType()) {
            LoaderType.VANILLA -> true
            LoaderType.FABRIC -> {
                val version = instance.loaderVersion ?: defaultFabricVersion
                val ready = FabricLoaderInstaller.readyMarkerPath(mcVersion, version)
                Files.exists(ready)
            }
            LoaderType.FORGE -> {
                // Without a version there is no marker path to check, so the result is false.
                val version = instance.loaderVersion ?: return false
                val ready = ForgeInstaller.readyFilePath(mcVersion, version)
                Files.exists(ready)
            }
            LoaderType.NEOFORGE -> {
                val version = instance.loaderVersion ?: return false
                Files.exists(NeoForgeInstaller.readyMarkerPath(mcVersion, version))
            }
        }
    }

    /**
     * Only removes the in-memory spec. Installed files and markers stay, so isInstalled is
     * unaffected.
     */
    fun invalidate(instance: LauncherInstance) {
        loaders.remove(cacheKey(instance))
    }

    /**
     * Guarantees an instance with the id "default" that uses Fabric with the default Minecraft and
     * Fabric versions. An existing record that differs is rewritten in the store.
     */
    fun ensureDefaultInstance(): LauncherInstance {
        val defaultId = "default"
        val existing = store.findById(defaultId)
        return if (existing != null) {
            // All three fields must match. If any one of them differs, the record is rewritten.
            if (existing.loaderVersion == defaultFabricVersion && existing.mcVersion == defaultMcVersion && existing.loaderType == LoaderType.FABRIC) existing
            else {
                // copy keeps the other fields, such as displayName and gameDir, while the version
                // and loader fields are forced.
                val updated = existing.copy(mcVersion = defaultMcVersion, loaderVersion = defaultFabricVersion, loaderType = LoaderType.FABRIC)
                store.upsert(updated)
                updated
            }
        } else {
            // A new default instance gets its game directory under the instances directory,
            // created before the record is saved.
            val gameDir = LauncherPaths.instancesDir().resolve(defaultId)
            Files.createDirectories(gameDir)
            val instance = LauncherInstance(
                id = defaultId,
                displayName = "Horizon Frontier",
                mcVersion = defaultMcVersion,
                loaderVersion = defaultFabricVersion,
                loaderType = LoaderType.FABRIC,
                gameDir = gameDir.toString()
            )
            store.upsert(instance)
            instance
        }
    }

    fun createSession(): InstallationStatus {
        // Calls ensureDefaultInstance, which may write to the store, before resolving Java for it.
        // The checker therefore sees the updated default among the stored instances.
        return InstallationChecker.inspect(defaultMcVersion, defaultFabricVersion, store.getInstances(), javaResolver(ensureDefaultInstance()))
    }

    /**
     * Natives directory per version id, under the launcher data directory in
     * "natives/<versionId>".
     */
    private fun nativesDir(versionId: String): Path = LauncherPaths.dataDir().resolve("natives").resolve(versionId)
}
