/*
 * Runs one game launch from start to finish and picks which instance to offer by default. launch
 * resolves the loader and Java, prepares the game directory, fetches optional packs, builds a
 * LaunchProfile, turns it into arguments and an environment, and hands them to LaunchController.
 * Launch progress is read from LaunchController's shared state, not from this class.
 * selectInstance and canLaunch only read config, the repository and controller readiness.
 */
package dev.dorravo.launcher.startup

import dev.dorravo.launcher.Launcher
import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.config.LaunchSettingsResolver
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.device.DeviceIdentity
import dev.dorravo.launcher.forge.ForgeLaunchArgs
import dev.dorravo.launcher.logging.AppLogger
import dev.dorravo.launcher.instance.InstanceRepository
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.java.JavaInstallation
import dev.dorravo.launcher.java.JavaRuntimeResolver
import dev.dorravo.launcher.launch.LaunchArgumentBuilder
import dev.dorravo.launcher.launch.LaunchController
import dev.dorravo.launcher.launch.LaunchProfile
import dev.dorravo.launcher.launch.LaunchState
import dev.dorravo.launcher.launch.LowRamTweaks
import dev.dorravo.launcher.launch.PackType
import dev.dorravo.launcher.launch.ResourcePackInstaller
import dev.dorravo.launcher.launch.VoicePackSync
import dev.dorravo.launcher.loader.LoaderProfile
import dev.dorravo.launcher.minecraft.ClasspathBuilder
import dev.dorravo.launcher.minecraft.ServerResourceSync
import dev.dorravo.launcher.system.LaunchPreset
import dev.dorravo.launcher.system.SystemInspector

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Orchestrates the full launch pipeline: param building -> process spawn -> live state.
 */
class GameLauncher(
    private val loaderProvider: LoaderProvider,
    private val instanceRepository: InstanceRepository,
    private val configProvider: () -> LauncherConfig,
    private val javaResolver: (LauncherInstance) -> JavaInstallation?,
    private val scope: CoroutineScope,
    private val onLaunchStarted: (instanceId: String) -> Unit,
) {

    /**
     * Points at LaunchController's single state, so every GameLauncher instance observes the same
     * launch progress.
     */
    val state: StateFlow<LaunchState> = LaunchController.state

    /**
     * An explicit loader wins over loaderProvider. If no Java is found this throws before any
     * directory is created. Otherwise it returns the Process from LaunchController.start.
     */
    suspend fun launch(instance: LauncherInstance, account: LauncherAccount, loader: LoaderProfile? = null): Process {
        val resolvedLoader = loader ?: loaderProvider.resolve(instance)
        val requiredJava = JavaRuntimeResolver.requiredMajorForInstance(instance)
        // requiredJava is only used to build the error message below.
        val javaInstall = javaResolver(instance)
            ?: throw IllegalStateException("Java $requiredJava not found for Minecraft ${instance.mcVersion}")

        // The executable is looked up at <install>/bin/java, or java.exe when the lower-cased
        // os.name contains "win".
        val javaPath = javaInstall.path.resolve("bin")
            .resolve(if (System.getProperty("os.name").lowercase().contains("win")) "java.exe" else "java")
            .toString()

        val gameDir = Path.of(instance.gameDir)
        Files.createDirectories(gameDir)

        val config = configProvider()
        // This sync runs for every configured server, before the host-specific prefetch below.
        ServerResourceSync.sync(gameDir, config.gameServer)

        // Pre-launch auto-update: download resource pack + voice/music packs.
        // All are best-effort — failures are logged and the launch continues.
        if (config.gameServer.host.equals("mc.game-host.example", ignoreCase = true)) {
            // Each prefetch has its own try, so a failed resource pack still lets the voice and
            // music syncs run. Throwable is caught, so errors do not stop the launch either.
            try { ResourcePackInstaller.installResourcePack(gameDir, config.websiteUrl) }
            catch (t: Throwable) { AppLogger.warn("Resource pack prefetch failed; server fallback remains available", t) }

            try { VoicePackSync.syncVoicePackForType(gameDir, config.websiteUrl) }
            catch (t: Throwable) { AppLogger.warn("Voice pack prefetch failed; client mod will retry", t) }

            try { VoicePackSync.syncVoicePack(gameDir, config.websiteUrl, PackType.MUSIC) }
            catch (t: Throwable) { AppLogger.warn("Music pack prefetch failed; client mod will retry", t) }
        }

        val nativesDir = gameDir.resolve("natives").let {
            // The game directory's natives are used only if the folder exists and lists at least
            // one entry. An empty folder, or a null list(), falls back to the runtime natives
            // folder for this loader.
            if (it.toFile().exists() && it.toFile().list()?.isNotEmpty() == true) it
            else Launcher.runtimeDir().resolve("natives").resolve(resolvedLoader.nativesFolder())
        }

        val resolvedSettings = LaunchSettingsResolver.resolve(instance.id, config)

        // Low RAM auto-tweaks
        val systemProfile = SystemInspector.inspect()
        // Tweaks need both conditions: 2 GB of RAM with the AUTO preset applies them, while 2 GB
        // with any other preset, or 4 GB with AUTO, does not.
        if (systemProfile.totalRamGb <= 2 && resolvedSettings.preset == LaunchPreset.AUTO) {
            LowRamTweaks.applyTo(gameDir)
        }

        // Non-null only when the loader reports a Forge version. A missing access token becomes an
        // empty string here, while the profile below keeps it nullable.
        val forgeArgs = resolvedLoader.forgeVersion()?.let { forgeVersion ->
            ForgeLaunchArgs.build(
                forgeVersion = forgeVersion,
                username = account.username,
                uuid = account.uuid,
                accessToken = account.accessToken ?: "",
                assetIndex = resolvedLoader.assetIndex(),
                gameDir = gameDir.toAbsolutePath().toString(),
                libraryDir = resolvedLoader.libraryDir().toAbsolutePath().toString(),
                mainClass = resolvedLoader.mainClass(),
            )
        }

        // Only detectedTier changes. The preset and env used elsewhere come from resolvedSettings
        // itself.
        val finalSettings = resolvedSettings.copy(
            detectedTier = systemProfile.detectedTier,
        )

        // The classpath is the builder's entries followed by the loader's extra libraries. Forge
        // arguments, when present, replace the vanilla ones and set isForgePipeline.
        val profile = LaunchProfile(
            javaBinary = javaPath,
            gameDir = gameDir,
            libraryDir = resolvedLoader.libraryDir(),
            nativesDir = nativesDir,
            jvmOptions = resolvedLoader.jvmOptions(),
            mcVersion = resolvedLoader.version(),
            username = account.username,
            uuid = account.uuid,
            accessToken = account.accessToken,
            assetIndex = resolvedLoader.assetIndex(),
            mainClass = resolvedLoader.mainClass(),
            settings = finalSettings,
            systemProfile = systemProfile,
            classpath = ClasspathBuilder.build(resolvedLoader.classpathSpec().entries(), nativesDir) +
                    resolvedLoader.extraLibraries(),
            vanillaArgs = forgeArgs ?: resolvedLoader.vanillaArgs(),
            isForgePipeline = forgeArgs != null,
        )

        val args = LaunchArgumentBuilder.buildArguments(profile, config.gameServer)

        // Environment: merge preset env vars + device identity variables
        val env = HashMap<String, String>(System.getenv())
        // Preset variables overwrite any inherited variables with the same name.
        resolvedSettings.env.forEach { (k, v) -> env[k] = v }
        // Applied last, so device identity variables override both inherited and preset values.
        env.putAll(DeviceIdentity.environment())

        // Called before the process starts, so it fires even if LaunchController.start then fails.
        onLaunchStarted(instance.id)
        return LaunchController.start(scope, args, gameDir, instance.id, instance.name, env)
    }

    fun selectInstance(): LauncherInstance {
        val config = configProvider()
        // "default" is excluded, so userInstances holds only instances the user created.
        val userInstances = instanceRepository.all().filter { it.id != "default" }
        config.lastInstanceId?.let { id ->
            val instance = instanceRepository.find(id)
            // The remembered instance is kept unless it is "default" while user instances exist.
            // For example, last id "default" with two user instances falls through.
            if (instance != null && (instance.id != "default" || userInstances.isEmpty())) {
                return instance
            }
        }
        return when {
            userInstances.size == 1 -> userInstances.first()
            // With several user instances and no usable remembered id, the last one in repository
            // order is chosen.
            userInstances.isNotEmpty() -> userInstances.last()
            else -> loaderProvider.defaultInstance()
        }
    }

    companion object {
        /**
         * Static so Java callers can check readiness without an instance. It only reflects
         * LaunchController.
         */
        @JvmStatic
        fun canLaunch(): Boolean = LaunchController.isReady()
    }
}
