/*
 * Prepares and starts a game process for an instance, and chooses which instance to launch. launch
 * resolves the loader spec, the Java installation, the game and natives directories, per-instance
 * settings and any Forge arguments, then builds a command line and an environment. It calls
 * onLaunched and then hands off to the launch-package GameLauncher. That launch-package
 * GameLauncher also supplies isAvailable and launchStates. pickInstance prefers the last-used
 * instance and otherwise falls back to a non-default instance or a default one.
 */
package dev.dorravo.launcher.cache

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.config.LauncherConfigStore
import dev.dorravo.launcher.forge.ForgeVersionRules
import dev.dorravo.launcher.instance.InstanceStore
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.java.JavaInstallation
import dev.dorravo.launcher.java.JavaRuntimeResolver
import dev.dorravo.launcher.launch.GameCommandBuilder
import dev.dorravo.launcher.launch.GameLaunchParams
import dev.dorravo.launcher.launch.GameProcessState
import dev.dorravo.launcher.loader.LaunchSpec
import dev.dorravo.launcher.minecraft.GameServerSetup
import dev.dorravo.launcher.system.SystemProbe
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.a.B

class GameLauncher(
    private val installationManager: InstallationManager,
    private val instances: InstanceStore,
    private val configProvider: () -> LauncherConfig,
    private val javaProvider: (LauncherInstance) -> JavaInstallation?,
    private val scope: CoroutineScope,
    private val onLaunched: (instanceId: String) -> Unit,
) {
    companion object {
        @JvmStatic
        val isAvailable: Boolean get() = dev.dorravo.launcher.launch.GameLauncher.isActive()
    }

    val launchStates: B<GameProcessState> = dev.dorravo.launcher.launch.GameLauncher.gameStateFlow

    suspend fun launch(instance: LauncherInstance, account: LauncherAccount, loaderSpec: LaunchSpec? = null): Process {
        // An explicitly passed loaderSpec skips loader resolution entirely.
        val spec = loaderSpec ?: installationManager.resolveLoader(instance)
        val requiredMajor = JavaRuntimeResolver.requiredMajorForInstance(instance)
        // requiredMajor is only used in the error text; a null from javaProvider throws
        // IllegalStateException.
        val installation = javaProvider(instance)
            ?: error("Java $requiredMajor not found for Minecraft ${instance.mcVersion}")
        // Any os.name containing "win" selects java.exe inside the installation's bin folder.
        val javaExe = installation.path.resolve("bin").resolve(
            if (System.getProperty("os.name").lowercase().let { it.contains("win") }) "java.exe" else "java",
        ).toString()
        val gameDir = Path.of(instance.gameDir)
        // The directory must exist before GameServerSetup writes into it.
        Files.createDirectories(gameDir)
        val config = configProvider()
        GameServerSetup.configure(gameDir, config.gameServer)
        val localNatives = gameDir.resolve("natives")
        // A natives folder inside the game directory wins only if it exists and holds at least one
        // entry; otherwise the shared folder under baseDir/natives/<nativesVersion> is used.
        val nativesDir = if (localNatives.toFile().exists() && localNatives.toFile().list()?.isNotEmpty() == true) {
            localNatives
        } else {
            LauncherPaths.baseDir().resolve("natives").resolve(spec.nativesVersion)
        }

        val launchSettings = LauncherConfigStore.loadLaunchSettings(instance.id, config)
        val probe = SystemProbe.detect()
        // Forge arguments are built only when the spec has a forgeVersion, with a missing access
        // token passed as an empty string; when present they replace spec.gameArguments and set
        // isForgeLaunch.
        val forgeArgs = spec.forgeVersion?.let { fv ->
            ForgeVersionRules.launchArguments(
                fv, account.username, account.uuid, account.accessToken ?: "",
                spec.gameVersion, gameDir.toAbsolutePath().toString(),
                spec.assetsDir.toAbsolutePath().toString(), spec.assetIndex,
            )
        }
        val command = GameCommandBuilder.buildCommandLine(
            GameLaunchParams(
                javaExe = javaExe,
                gameDir = gameDir,
                assetsDir = spec.assetsDir,
                nativesDir = nativesDir,
                classpath = spec.classpath,
                mainClass = spec.mainClass,
                playerName = account.username,
                playerUuid = account.uuid,
                accessToken = account.accessToken,
                gameVersion = spec.gameVersion,
                assetIndex = spec.assetIndex,
                launchSettings = launchSettings.copy(systemTier = probe.detectedTier),
                systemProbe = probe,
                jvmArgs = spec.jvmArgs,
                gameArguments = forgeArgs ?: spec.gameArguments,
                isForgeLaunch = forgeArgs != null,
            ),
            server = config.gameServer,
        )

        // Entries from launchSettings.env are put after the inherited environment, so they
        // override system variables of the same name.
        val env = HashMap<String, String>().apply {
            putAll(System.getenv())
            launchSettings.env.forEach { (k, v) -> put(k, v) }
        }

        // The callback runs before the process is started.
        onLaunched(instance.id)
        return dev.dorravo.launcher.launch.GameLauncher.launchGame(scope, command, gameDir, instance.id, instance.name, env)
    }

    fun pickInstance(): LauncherInstance {
        val config = configProvider()
        val allInstances = instances.instances.filter { it.id != "default" }
        val last = config.lastInstanceId?.let { instances.findById(it) }
        // A last-used "default" instance is returned only when no other instances exist; any other
        // remembered instance is returned directly.
        if (last != null && (last.id != "default" || allInstances.isEmpty())) return last
        if (allInstances.size == 1) return allInstances.first()
        // With several non-default instances and no usable last one, the final one in store order
        // is chosen.
        if (allInstances.isNotEmpty()) return allInstances.last()
        // Reached only when no instance other than "default" exists and no usable last instance is
        // found.
        return installationManager.ensureDefaultInstance()
    }
}
