/*
 * Prepares a launchable game runtime for an instance by installing the base Minecraft version,
 * then a Vanilla, Fabric, Forge or NeoForge layer. Results are cached in memory under a key built
 * from loader type, loader version and Minecraft version. Two kinds of mutex guard the work: one
 * per instance key, so the same runtime is never installed twice at once, and one per Minecraft
 * version, so loaders sharing a version install the base files one at a time. On disk,
 * ready-marker files record finished installs; refresh deletes them to force a re-check, and
 * isInstalled reads them.
 */
package dev.dorravo.launcher.session

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.download.HashCache
import dev.dorravo.launcher.fabric.FabricInstaller
import dev.dorravo.launcher.forge.ForgeInstaller
import dev.dorravo.launcher.forge.ForgeProfileParser
import dev.dorravo.launcher.instance.InstanceRegistry
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.java.JavaDiscovery
import dev.dorravo.launcher.java.JavaInstallation
import dev.dorravo.launcher.launch.ClasspathBuilder
import dev.dorravo.launcher.loader.GameRuntime
import dev.dorravo.launcher.loader.LoaderType
import dev.dorravo.launcher.minecraft.LibraryInstaller
import dev.dorravo.launcher.minecraft.MinecraftInstaller
import dev.dorravo.launcher.neoforge.NeoForgeInstaller
import dev.dorravo.launcher.preflight.Preflight
import dev.dorravo.launcher.preflight.ReadinessState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

/**
 * Orchestrates Minecraft / loader installation for launching.
 *
 * Responsibilities:
 * - download and cache the resolved runtime per launch instance
 * - emit progress and readiness callbacks
 */
@Suppress("TooManyFunctions")
class LaunchPreparer(
    private val defaultMcVersion: String,
    private val defaultLoaderVersion: String,
    private val instanceStore: InstanceRegistry,
    private val configProvider: () -> LauncherConfig,
    private val downloaderProvider: () -> FileDownloader,
    private val javaProvider: () -> JavaInstallation?,
    private val javaForInstance: (LauncherInstance) -> JavaInstallation?,
    private val progressCallback: (String) -> Unit,
    private val onReady: () -> Unit,
) {

    /**
     * Finished runtimes by instanceKey; entries are removed only by refresh and evictCache.
     */
    private val loaderCache = ConcurrentHashMap<String, GameRuntime>()
    /**
     * One mutex per instanceKey; entries are never removed, so each key keeps the same mutex for
     * the life of this object.
     */
    private val installLocks = ConcurrentHashMap<String, Mutex>()
    /**
     * One mutex per Minecraft version string, shared across all loader types and loader versions
     * of that version.
     */
    private val manifestLocks = ConcurrentHashMap<String, Mutex>()

    /**
     * Ensures the default instance is installed; onReady runs here even on a cache hit, and a
     * fresh install also triggers it inside resolveLaunch, so the first call fires it twice.
     */
    suspend fun prepare(reportReady: Boolean) {
        val instance = defaultInstance()
        resolveLaunch(instance)
        onReady()
        if (reportReady) progressCallback("Minecraft $defaultMcVersion готов")
    }

    /**
     * Downloads the runtime for [instance] if not already cached, then returns
     * it. Safe to call multiple times — uses a per-key [Mutex] to avoid
     * concurrent double-installs.
     */
    suspend fun resolveLaunch(instance: LauncherInstance): GameRuntime {
        // A blank mcVersion falls back to the default before the key is built, so blank and
        // explicit-default instances share one cache entry.
        val key = instanceKey(instance)
        // Lock-free fast path: a cached runtime is returned without touching any mutex.
        loaderCache[key]?.let { return it }

        // Check again under the lock: a caller that waited while another coroutine installed the
        // same key finds the finished runtime and returns it without reinstalling.
        val installLock = installLocks.computeIfAbsent(key) { newInstallLock(it) }
        return installLock.withLock {
            loaderCache[key]?.let { return@withLock it }
            // If installLoader throws, nothing is cached, and the next call retries the whole
            // install.
            val runtime = installLoader(instance)
            loaderCache[key] = runtime
            onReady()
            runtime
        }
    }

    /**
     * Forces a fresh check and install for [instance]: drops the cached runtime,
     * the ready markers and the hash cache of the Minecraft metadata directory.
     */
    suspend fun refresh(instance: LauncherInstance): GameRuntime {
        // Only the in-memory entry for this key is dropped; the mutex stays so concurrent callers
        // still serialize.
        loaderCache.remove(instanceKey(instance))

        val mcVersion = instance.mcVersion.ifBlank { defaultMcVersion }
        // Only the Minecraft marker and, for Fabric, the Fabric marker are deleted here; Forge and
        // NeoForge markers are left in place.
        Files.deleteIfExists(MinecraftInstaller.readyMarkerPath(mcVersion))
        if (instance.resolvedLoaderType() == LoaderType.FABRIC) {
            // Same fallback as isInstalled and installLoader, so the deleted marker is the one
            // they look for.
            val loaderVersion = instance.loaderVersion ?: defaultLoaderVersion
            Files.deleteIfExists(FabricInstaller.ReadyMarkers.getReadyMarker(mcVersion, loaderVersion))
        }
        // Clears cached hashes under the shared metadata directory so the reinstall re-verifies
        // files instead of trusting earlier checks.
        HashCache.invalidate(LauncherPaths.minecraftMetaDir)
        progressCallback("Проверка Minecraft и загрузчика…")
        // Goes through resolveLaunch, so the fresh install still takes the per-key lock and
        // repopulates the cache.
        return resolveLaunch(instance)
    }

    // ── Core install pipeline ─────────────────────────────────────────────────

    private suspend fun installLoader(instance: LauncherInstance): GameRuntime {
        val mcVersion = instance.mcVersion.ifBlank { defaultMcVersion }
        val loaderType = instance.resolvedLoaderType()
        val loaderVersion = instance.loaderVersion
        val downloader = downloaderProvider()

        progressCallback("Загрузка манифеста версий…")
        // Keyed by Minecraft version only: a Fabric and a Forge instance on the same version wait
        // for each other here, while different versions proceed in parallel.
        val manifestLock = manifestLocks.computeIfAbsent(mcVersion) { newManifestLock(it) }
        val base = manifestLock.withLock {
            MinecraftInstaller(
                mcVersion,
                downloader,
            ).install { progressCallback(it) }
        }

        return when (loaderType) {
            LoaderType.VANILLA -> {
                progressCallback("Подготовка Vanilla $mcVersion…")
                // The classpath is taken from the base install before the version libraries are
                // installed.
                val cp = ClasspathBuilder.vanillaClasspath(base)
                // Natives go under natives/vanilla-<version>, the same string passed as nativesKey
                // below, so the launch step can locate them.
                LibraryInstaller.installVersionLibraries(
                    version = base,
                    nativesDir = nativesDir("vanilla-$mcVersion"),
                )

                GameRuntime(mcVersion, base.versionJson.mainClass, cp, base, "vanilla-$mcVersion")
            }

            LoaderType.FABRIC -> {
                // Fabric alone falls back to defaultLoaderVersion; Forge and NeoForge fail without
                // an explicit version.
                val targetVersion = loaderVersion ?: defaultLoaderVersion
                progressCallback("Установка Fabric $targetVersion…")

                val fabricProfile = FabricInstaller(
                    mcVersion,
                    targetVersion,
                    downloader,
                ).installProfile(base)
                LibraryInstaller.installFabricLibraries(
                    fabricProfile,
                    nativesDir(fabricProfile.versionId.replace(':', '_')),
                )

                GameRuntime(
                    versionId = fabricProfile.versionId,
                    mainClass = fabricProfile.mainClass,
                    classpath = ClasspathBuilder.fabricClasspath(fabricProfile),
                    base = base,
                    nativesKey = fabricProfile.versionId.replace(':', '_'),
                )
            }

            LoaderType.FORGE -> {
                val targetVersion = loaderVersion ?: error("Forge version required")
                val forgeInstaller = ForgeInstaller(mcVersion, targetVersion, downloader).also { installer ->
                    installer.setProgressListener { progressCallback(it) }
                    // An external Java executable is only required for versions ForgeProfileParser
                    // does not treat as legacy; legacy installs get no Java path.
                    if (!ForgeProfileParser.isLegacyVersion(mcVersion)) {
                        val java = javaProvider() ?: error("Java 17+ not found for Forge installer")
                        val javaExe = JavaDiscovery
                            .javaExecutable(java.path)
                            ?: error("Java executable not found")
                        installer.setJavaPath(javaExe)
                    }
                }

                progressCallback("Установка Forge $targetVersion…")

                val forgeProfile = forgeInstaller.install(base)
                LibraryInstaller.installNeoForgeLibraries(
                    forgeProfile,
                    nativesDir(forgeProfile.versionId.replace(':', '_')),
                )
                // The profile may carry no launchArguments; then both argument lists become empty.
                val launchArgs = forgeProfile.launchArguments
                val minecraftDir = forgeProfile.base.librariesDir
                GameRuntime(
                    versionId = forgeProfile.versionId,
                    mainClass = forgeProfile.mainClass,
                    classpath = ClasspathBuilder.forgeClasspath(forgeProfile),
                    base = base,
                    nativesKey = forgeProfile.versionId.replace(':', '_'),
                    profileJvmArgs = launchArgs
                        ?.jvm
                        ?.let { ForgeInstaller.resolveProfileLibraries(it, minecraftDir) }
                        ?: emptyList(),
                    profileGameArgs = launchArgs
                        ?.game
                        ?: emptyList(),
                    suppressDefaultGameArgs = forgeProfile.legacyMinecraftArguments != null,
                    assetIndexOverride = forgeProfile.legacyAssets,
                    legacyMinecraftArgumentsTemplate = forgeProfile.legacyMinecraftArguments,
                )
            }

            LoaderType.NEOFORGE -> {
                val targetVersion = loaderVersion ?: error("NeoForge version required")
                // Java is looked up before any download starts, so a missing JVM fails fast with
                // no partial NeoForge install.
                val javaInstallation = javaProvider() ?: error("Java 17+ not found for NeoForge installer")
                val java = JavaDiscovery
                    .javaExecutable(javaInstallation.path)
                    ?: error("Java executable not found")
                progressCallback("Установка NeoForge $targetVersion…")

                val installer = NeoForgeInstaller(mcVersion, targetVersion, downloader).apply {
                    setOnStatus { progressCallback(it) }
                    setJavaPath(java)
                }
                val neoForgeProfile = installer.install(base)
                LibraryInstaller.installNeoForgeLibraries(
                    neoForgeProfile,
                    nativesDir(neoForgeProfile.versionId.replace(':', '_')),
                )
                val neoArgs = neoForgeProfile.launchArguments
                val neoDir = neoForgeProfile.base.librariesDir
                GameRuntime(
                    versionId = neoForgeProfile.versionId,
                    mainClass = neoForgeProfile.mainClass,
                    classpath = ClasspathBuilder.neoforgeClasspath(neoForgeProfile),
                    base = base,
                    nativesKey = neoForgeProfile.versionId.replace(':', '_'),
                    profileJvmArgs = neoArgs
                        ?.jvm
                        ?.let { NeoForgeInstaller.substituteLibraryDirectory(it, neoDir) }
                        ?: emptyList(),
                    profileGameArgs = neoArgs?.game ?: emptyList(),
                )
            }
        }
    }

    // ── Instance helpers ──────────────────────────────────────────────────────

    private fun instanceKey(instance: LauncherInstance): String {
        val mcVersion = instance.mcVersion.ifBlank { defaultMcVersion }
        // A null loaderVersion becomes an empty segment, e.g. FABRIC with null loader on 1.20
        // gives "FABRIC@@1.20", a different key from the same instance with the default Fabric
        // version set explicitly.
        val loaderVersion = instance.loaderVersion.orEmpty()
        val loaderType = instance.resolvedLoaderType().name
        return "$loaderType@$loaderVersion@$mcVersion"
    }

    /**
     * Returns true if all marker files say the runtime for [instance] is fully
     * installed (Minecraft + loader).
     */
    fun isInstalled(instance: LauncherInstance): Boolean {
        val mcVersion = instance.mcVersion.ifBlank { defaultMcVersion }
        // Without the base Minecraft marker no loader counts as installed.
        if (!Files.exists(MinecraftInstaller.readyMarkerPath(mcVersion))) return false
        return when (instance.resolvedLoaderType()) {
            LoaderType.VANILLA -> true
            LoaderType.FABRIC -> {
                val loaderVer = instance.loaderVersion ?: defaultLoaderVersion
                Files.exists(
                    FabricInstaller.ReadyMarkers.getReadyMarker(mcVersion, loaderVer)
                )
            }
            LoaderType.FORGE -> {
                // Forge and NeoForge have no default version, so a null loaderVersion means not
                // installed.
                val loaderVer = instance.loaderVersion ?: return false
                Files.exists(
                    ForgeInstaller.readyMarkerPath(mcVersion, loaderVer)
                )
            }
            LoaderType.NEOFORGE -> {
                val loaderVer = instance.loaderVersion ?: return false
                Files.exists(
                    NeoForgeInstaller.readyMarkerPath(mcVersion, loaderVer)
                )
            }
        }
    }

    /**
     * Drops only the memory cache; marker files stay, so the next resolveLaunch still runs
     * installLoader, which can use the files already on disk.
     */
    fun evictCache(instance: LauncherInstance) {
        loaderCache.remove(instanceKey(instance))
    }

    /**
     * Returns the instance with id "default", pinned to Fabric with the default Minecraft and
     * loader versions.
     */
    fun defaultInstance(): LauncherInstance {
        val id = "default"
        val existing = instanceStore.findInstance(id)
        if (existing != null) {
            return when {
                // If any of the three fields differs, the stored instance is overwritten with the
                // defaults and saved; other fields are kept through copy.
                existing.loaderVersion == defaultLoaderVersion
                    && existing.mcVersion == defaultMcVersion
                    && existing.loaderType == LoaderType.FABRIC -> existing
                else -> {
                    val updated = existing.copy(
                        mcVersion = defaultMcVersion,
                        loaderVersion = defaultLoaderVersion,
                        loaderType = LoaderType.FABRIC,
                    )
                    instanceStore.saveInstance(updated)
                    updated
                }
            }
        }

        // Reached only when no "default" instance is stored; the game directory is created before
        // the new instance is saved.
        val gameDir = LauncherPaths.instancesDir.resolve(id)
        Files.createDirectories(gameDir)
        return LauncherInstance(
            id = id,
            name = "Aurora Outpost",
            mcVersion = defaultMcVersion,
            loaderVersion = defaultLoaderVersion,
            loaderType = LoaderType.FABRIC,
            gameDir = gameDir.toString(),
        ).also { instanceStore.saveInstance(it) }
    }

    /**
     * Builds a [ReadinessState] snapshot from the known instances and the Java
     * installation chosen for the default instance.
     */
    fun buildLaunchConfig(): ReadinessState = Preflight.evaluate(
        mcVersion = defaultMcVersion,
        loaderVersion = defaultLoaderVersion,
        instances = instanceStore.currentInstances,
        installation = javaForInstance(defaultInstance()),
    )

    /**
     * Each runtime's natives live in their own subdirectory of minecraftMetaDir/natives, named by
     * the given id.
     */
    private fun nativesDir(launchVersionId: String) =
        LauncherPaths.minecraftMetaDir.resolve("natives").resolve(launchVersionId)

    /**
     * Each call returns a new Mutex; computeIfAbsent makes sure only one is stored per key.
     */
    private fun newInstallLock(key: String): Mutex {
        return Mutex()
    }

    private fun newManifestLock(key: String): Mutex {
        return Mutex()
    }
}
