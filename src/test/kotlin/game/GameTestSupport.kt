/*
 * Provides shared helpers for the game tests, meant to be used in order. useTempStorage redirects
 * launcher storage and installVanilla installs a version into it. buildCommand turns a GameRuntime
 * and a Java installation into the argument list the launcher builds through LaunchRequest and
 * LaunchArgumentBuilder. launchAndCapture runs that list and returns the captured log. testProfile
 * and testSettings fix the memory figures, so the commands do not depend on the host machine.
 */
package game

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.config.StorageConfig
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.java.JavaInstallation
import dev.dorravo.launcher.launch.GameProcessManager
import dev.dorravo.launcher.launch.LaunchArgumentBuilder
import dev.dorravo.launcher.launch.LaunchMode
import dev.dorravo.launcher.launch.LaunchRequest
import dev.dorravo.launcher.launch.LaunchSettings
import dev.dorravo.launcher.loader.GameRuntime
import dev.dorravo.launcher.minecraft.GameVersion
import dev.dorravo.launcher.minecraft.JvmArgumentResolver
import dev.dorravo.launcher.minecraft.MinecraftInstaller
import dev.dorravo.launcher.system.PresetTier
import dev.dorravo.launcher.system.SystemProfile
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** Points the launcher's storage and user.home at [root]; the stubs (stubs/routes_game.py) answer the downloads. */
fun useTempStorage(root: Path) {
    System.setProperty("user.home", root.resolve("home").toString())
    LauncherPaths.setStorageConfig(
        StorageConfig(launcherDataDir = root.resolve("data").toString(), gameInstallDir = root.resolve("game").toString()),
    )
    // This runs after setStorageConfig, so the directories ensured are the ones under root.
    LauncherPaths.ensureDirectories()
}

/**
 * The progress callback passed to install is left empty.
 */
suspend fun installVanilla(mcVersion: String): GameVersion = MinecraftInstaller(mcVersion, FileDownloader()).install { }

/** The Java this test JVM runs on, as a discovered installation. */
fun currentJava(): JavaInstallation =
    JavaInstallation(Path.of(System.getProperty("java.home")), System.getProperty("java.version"), Runtime.version().feature(), "path")

val testProfile = SystemProfile(totalRamGb = 8, availableRamGb = 4, cpuCores = 4, os = "linux", arch = "x64", detectedTier = PresetTier.BALANCED)

/** Small fixed heap so the stand-in starts on any machine. */
val testSettings = LaunchSettings(mode = LaunchMode.ADVANCED, ramMinMb = 256, ramMaxMb = 512)

/** The command for [runtime] as the launch path assembles it (LaunchRequest -> LaunchArgumentBuilder). */
fun buildCommand(instance: LauncherInstance, runtime: GameRuntime, java: JavaInstallation): List<String> {
    // This is the same natives folder the tests unpacked into, keyed by runtime.nativesKey.
    val nativesDir = LauncherPaths.minecraftMetaDir.resolve("natives").resolve(runtime.nativesKey)
    // assetsDir comes from runtime.gameDirectory rather than the instance folder, and the JVM
    // arguments are the version JSON's resolved ones followed by the runtime's profile arguments.
    // The fixed username and token here are the values GameLaunchTest checks for.
    val request = LaunchRequest(
        javaBin = java.path.resolve("bin").resolve("java").toString(),
        gameDir = Path.of(instance.gameDir),
        assetsDir = runtime.gameDirectory,
        nativesDir = nativesDir,
        classpath = runtime.classpath,
        mainClass = runtime.mainClass,
        username = "Steve",
        uuid = "00000000-0000-0000-0000-0000000000aa",
        accessToken = "token-123",
        versionName = runtime.versionId,
        assetIndexId = runtime.resolveAssetIndexId(),
        settings = testSettings,
        systemProfile = testProfile,
        profileJvmArgs = JvmArgumentResolver.resolveJvmArguments(runtime.base.versionJson, nativesDir) + runtime.profileJvmArgs,
        profileGameArgs = runtime.profileGameArgs,
        suppressDefaultGameArgs = false,
        javaMajor = java.majorVersion,
    )
    return LaunchArgumentBuilder.buildArguments(request, null)
}

/** Starts [command] through GameProcessManager and returns what the game printed (its capture log). */
fun launchAndCapture(instance: LauncherInstance, command: List<String>): String {
    val gameDir = Path.of(instance.gameDir)
    Files.createDirectories(gameDir)
    // The process is started in a new IO scope with an empty extra environment map.
    val process = GameProcessManager.launch(CoroutineScope(Dispatchers.IO), command, gameDir, instance.id, instance.name, emptyMap())
    // A process still running after 60 seconds fails the test with this message.
    check(process.waitFor(60, TimeUnit.SECONDS)) { "game stand-in did not exit" }
    // The monitor writes the capture log and then marks the state as stopped.
    val deadline = System.currentTimeMillis() + 10_000
    // Polls every 50 ms for up to 10 seconds until running reads false; a null state keeps the
    // loop going, because null is not equal to false.
    while (GameProcessManager.gameState.value?.running != false && System.currentTimeMillis() < deadline) Thread.sleep(50)
    val state = GameProcessManager.gameState.value ?: error("no game state")
    // A non-zero exit code fails the test even though the process ended, and the message shows the
    // code.
    check(state.exitCode == 0) { "game stand-in exited with ${state.exitCode}" }
    // The log is also printed, so it appears in the test output when a later assertion fails.
    return Files.readString(Path.of(state.logFile)).also { println(it) }
}
