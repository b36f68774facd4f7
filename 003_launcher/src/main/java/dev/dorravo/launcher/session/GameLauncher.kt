/*
 * Turns a stored instance plus an account into a running game process. launch resolves the runtime
 * unless one is passed in, and finds a Java install. It then prepares the game directory and
 * server list, and picks natives and settings. All of this goes into a LaunchRequest, which
 * LaunchArgumentBuilder turns into the command that GameProcessManager starts. selectInstance
 * chooses which instance to offer, while process state and stopping go through the shared
 * GameProcessManager.
 */
package dev.dorravo.launcher.session

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.config.LauncherConfigStore
import dev.dorravo.launcher.device.DeviceIdentity
import dev.dorravo.launcher.forge.ForgeProfileParser
import dev.dorravo.launcher.instance.InstanceRegistry
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.java.JavaInstallation
import dev.dorravo.launcher.java.JavaRuntimeResolver
import dev.dorravo.launcher.launch.GameProcessManager
import dev.dorravo.launcher.launch.GameProcessState
import dev.dorravo.launcher.launch.LaunchArgumentBuilder
import dev.dorravo.launcher.launch.LaunchRequest
import dev.dorravo.launcher.launch.OptionsFileInitializer
import dev.dorravo.launcher.loader.GameRuntime
import dev.dorravo.launcher.minecraft.JvmArgumentResolver
import dev.dorravo.launcher.minecraft.ServerListManager
import dev.dorravo.launcher.system.LaunchPreset
import dev.dorravo.launcher.system.SystemProfileCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import java.nio.file.Files
import java.nio.file.Path

class GameLauncher(
    private val loaderResolver: LaunchPreparer,
    private val instanceRepository: InstanceRegistry,
    private val configProvider: () -> LauncherConfig,
    private val javaLocator: (LauncherInstance) -> JavaInstallation?,
    private val scope: CoroutineScope,
    private val statusListener: (instanceId: String) -> Unit
) {
    /**
     * The same flow object as GameProcessManager.gameState, so every GameLauncher reports one
     * shared game state.
     */
    val state: StateFlow<GameProcessState?> = GameProcessManager.gameState

    suspend fun launch(instance: LauncherInstance, account: LauncherAccount, runtime: GameRuntime?): Process {
        // A runtime supplied by the caller skips loader resolution; otherwise the preparer
        // resolves one from the instance.
        val resolvedRuntime = runtime ?: loaderResolver.resolveLaunch(instance)

        // Used only in the error message below; javaLocator alone decides which install is used.
        val requiredMajor = JavaRuntimeResolver.requiredMajorForInstance(instance)
        val java = javaLocator(instance)
            ?: throw IllegalStateException("Java $requiredMajor not found for Minecraft ${instance.mcVersion}")
        val binDir = java.path.resolve("bin")
        // Any os.name containing "win" in any case, such as "Windows 11", selects java.exe;
        // everything else uses the plain java binary.
        val isWindows = System.getProperty("os.name").lowercase().contains("win")
        val javaExe = binDir.resolve(if (isWindows) "java.exe" else "java").toString()

        val gameDir = Path.of(instance.gameDir)
        // Created first, because the server list and natives checks below read or write inside
        // this directory.
        Files.createDirectories(gameDir)
        val config = configProvider()
        ServerListManager.addServerEntry(gameDir, config.gameServer)
        if (config.gameServer.host.equals("play.server.example", ignoreCase = true)) {
            // Fetch the server's resource and voice packs before the game starts
            coroutineScope(PrefetchLauncher(gameDir, config))
        }
        // Instance-local natives are used only if that folder exists and lists at least one entry;
        // a missing or empty folder falls back to the shared meta natives keyed by the runtime's
        // nativesKey.
        val nativesDir = gameDir.resolve("natives").takeIf { path ->
            path.toFile().exists() && path.toFile().list()?.isNotEmpty() == true
        } ?: LauncherPaths.minecraftMetaDir.resolve("natives").resolve(resolvedRuntime.nativesKey)
        val launchSettings = LauncherConfigStore.loadLaunchSettings(instance.id, config)
        val systemProfile = SystemProfileCache.resolveProfile()
        // Default options are seeded only on machines with 2 GB of RAM or less, and only when the
        // AUTO preset is selected.
        if (systemProfile.totalRamGb <= 2 && launchSettings.preset == LaunchPreset.AUTO) {
            OptionsFileInitializer.ensureDefaultOptions(gameDir)
        }
        // When the runtime carries a legacy arguments template, the game arguments are filled from
        // it, and a missing access token becomes an empty string.
        val legacyGameArgs = resolvedRuntime.legacyMinecraftArgumentsTemplate?.let { template ->
            ForgeProfileParser.buildGameArguments(
                template,
                account.username,
                account.uuid,
                account.accessToken.orEmpty(),
                resolvedRuntime.versionId,
                gameDir.toAbsolutePath().toString(),
                resolvedRuntime.gameDirectory.toAbsolutePath().toString(),
                resolvedRuntime.resolveAssetIndexId()
            )
        }
        // suppressDefaultGameArgs is true exactly when the legacy template produced arguments,
        // which then replace profileGameArgs; JVM arguments from the version JSON come before the
        // profile's own.
        val request = LaunchRequest(
            javaBin = javaExe,
            gameDir = gameDir,
            assetsDir = resolvedRuntime.gameDirectory,
            nativesDir = nativesDir,
            classpath = resolvedRuntime.classpath,
            mainClass = resolvedRuntime.mainClass,
            username = account.username,
            uuid = account.uuid,
            accessToken = account.accessToken,
            versionName = resolvedRuntime.versionId,
            assetIndexId = resolvedRuntime.resolveAssetIndexId(),
            settings = launchSettings.copy(detectedTier = systemProfile.detectedTier),
            systemProfile = systemProfile,
            profileJvmArgs = JvmArgumentResolver.resolveJvmArguments(
                resolvedRuntime.base.versionJson,
                nativesDir
            ) + resolvedRuntime.profileJvmArgs,
            profileGameArgs = legacyGameArgs ?: resolvedRuntime.profileGameArgs,
            suppressDefaultGameArgs = legacyGameArgs != null,
            javaMajor = java.majorVersion
        )

        val command = LaunchArgumentBuilder.buildArguments(request, config.gameServer)

        // Later maps override earlier ones key by key: device identity beats the per-instance env,
        // which beats the launcher's own environment.
        val environment = buildMap {
            putAll(System.getenv())
            putAll(launchSettings.env)
            putAll(DeviceIdentity.getEnvironment())
        }
        // Called before the process starts, so the listener sees the instance id even if
        // GameProcessManager.launch then throws.
        statusListener(instance.id)
        return GameProcessManager.launch(
            scope = scope,
            command = command,
            gameDir = gameDir,
            instanceId = instance.id,
            instanceName = instance.name,
            env = environment
        )
    }

    /**
     * A saved instance is returned unless it is "default" while custom instances exist. Otherwise
     * the method returns the single custom instance or the last one in list order, and with no
     * customs it falls back to the preparer's default. Example: a saved "default" with customs [a,
     * b] gives b.
     */
    fun selectInstance(): LauncherInstance {
        val config = configProvider()
        val customInstances = instanceRepository.currentInstances.filter { it.id != "default" }
        val savedLaunchId = config.lastInstanceId?.let(instanceRepository::findInstance)
        if (savedLaunchId != null) {
            if (savedLaunchId.id != "default" || customInstances.isEmpty()) return savedLaunchId
        }

        return customInstances.singleOrNull()
            ?: customInstances.lastOrNull()
            ?: loaderResolver.defaultInstance()
    }

    companion object {
        /**
         * Delegates to the shared GameProcessManager, so stopping needs no GameLauncher, and it
         * returns that manager's result.
         */
        @JvmStatic
        fun stopGame(): Boolean = GameProcessManager.stop()
    }
}
