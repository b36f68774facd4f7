/*
 * Builds real launch command lines for vanilla and Fabric instances, runs them, and reads what the
 * started process printed. Each launch test first installs the game into temp storage and unpacks
 * natives under a key. It then wraps the result in a GameRuntime and picks the JVM running the
 * tests through JavaRuntimeResolver. Finally it hands everything to buildCommand and
 * launchAndCapture. A separate test checks, without launching, that LaunchSettings lowers a saved
 * minimum heap to what the system profile permits.
 */
package game

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.config.JavaConfig
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.fabric.FabricInstaller
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.java.JavaRuntimeResolver
import dev.dorravo.launcher.launch.ClasspathBuilder
import dev.dorravo.launcher.launch.LaunchMode
import dev.dorravo.launcher.launch.LaunchSettings
import dev.dorravo.launcher.loader.GameRuntime
import dev.dorravo.launcher.loader.LoaderType
import dev.dorravo.launcher.minecraft.LibraryInstaller
import dev.dorravo.launcher.system.LaunchPreset
import dev.dorravo.launcher.system.PresetTier
import dev.dorravo.launcher.system.SystemProfile
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class GameLaunchTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * Id and game folder come from the loader name, e.g. FABRIC gives test-fabric under
     * instancesDir/fabric, so the two launch tests use separate folders.
     */
    private fun instance(loader: LoaderType, loaderVersion: String?) = LauncherInstance(
        id = "test-" + loader.name.lowercase(),
        name = "Test ${loader.displayName()}",
        mcVersion = "1.20.1",
        loaderVersion = loaderVersion,
        loaderType = loader,
        gameDir = LauncherPaths.instancesDir.resolve(loader.name.lowercase()).toString(),
    )

    @Test
    fun `the vanilla command line carries main class, classpath, memory, auth and directories, and starts the game`() = runBlocking<Unit> {
        useTempStorage(tmp)
        val instance = instance(LoaderType.VANILLA, null)
        val base = installVanilla(instance.mcVersion)
        // This key must equal runtime.nativesKey, because buildCommand derives the natives folder
        // for -Djava.library.path from it.
        val nativesKey = "vanilla-${instance.mcVersion}"
        LibraryInstaller.installVersionLibraries(base, LauncherPaths.minecraftMetaDir.resolve("natives").resolve(nativesKey))
        val runtime = GameRuntime(instance.mcVersion, base.versionJson.mainClass, ClasspathBuilder.vanillaClasspath(base), base, nativesKey)
        // Only the current JVM is offered; if the resolver returns null, the test fails and names
        // the Java major version the version JSON asks for.
        val java = JavaRuntimeResolver.resolveForInstance(instance, JavaConfig(), base.versionJson, listOf(currentJava()))
            ?: error("no Java ${base.versionJson.javaVersion?.majorVersion} for the test")

        val command = buildCommand(instance, runtime, java)
        // The command layout relied on here is -cp, then the classpath joined with the platform
        // separator, then the main class directly after it.
        val cp = command[command.indexOf("-cp") + 1].split(File.pathSeparator)
        assertEquals("net.minecraft.client.main.Main", command[command.indexOf("-cp") + 2])
        assertTrue(base.jarFile.toAbsolutePath().toString() in cp)
        assertTrue(cp.any { it.endsWith("standin-core-1.0.jar") })
        // These heap figures come from testSettings: 256 MB minimum and 512 MB maximum.
        assertTrue("-Xmx512M" in command && "-Xms256M" in command)
        // Returns the token after the first occurrence of a flag.
        fun valueOf(flag: String) = command[command.indexOf(flag) + 1]
        assertEquals("Steve", valueOf("--username"))
        assertEquals("token-123", valueOf("--accessToken"))
        assertEquals(instance.gameDir, valueOf("--gameDir"))
        assertEquals(base.assetsDir.toAbsolutePath().toString(), valueOf("--assetsDir"))
        assertEquals(base.versionJson.assetIndex.id, valueOf("--assetIndex"))
        // The natives of this OS were unpacked where -Djava.library.path points.
        val natives = Path.of(command.first { it.startsWith("-Djava.library.path=") }.substringAfter('='))
        // The natives file name may or may not carry the lib prefix, depending on the OS naming
        // convention, so both forms are accepted.
        assertTrue(Files.list(natives).use { files -> files.anyMatch { it.fileName.toString().startsWith("libstandin") || it.fileName.toString().startsWith("standin") } })

        // The process must print its main class, JVM heap flag, username argument and classpath.
        val output = launchAndCapture(instance, command)
        assertTrue("[standin] main class: net.minecraft.client.main.Main" in output, output)
        assertTrue("[standin] jvm arg: -Xmx512M" in output)
        assertTrue("[standin] arg[1]: Steve" in output)
        // Either client jar name is accepted in the printed classpath.
        assertTrue(Regex("""\[standin] classpath: .*client\.jar|\[standin] classpath: .*1\.20\.1\.jar""").containsMatchIn(output))
    }

    @Test
    fun `a saved heap floor above what this machine allows is lowered to the heap cap, so the JVM starts`() {
        // Worked case: a saved 3072 MB floor and 4096 MB cap on a profile with 4 GB total and 2 GB
        // available. Both flags are expected at 2048, because the cap falls to 2048 and the floor,
        // above it, is lowered to match.
        val settings = LaunchSettings(mode = LaunchMode.ADVANCED, preset = LaunchPreset.BALANCED, ramMinMb = 3072, ramMaxMb = 4096)
        val fourGb = SystemProfile(4, 2, 4, "linux", "amd64", PresetTier.BALANCED)
        val args = settings.resolvedJvmArgs(fourGb)
        assertTrue("-Xms2048M" in args && "-Xmx2048M" in args, args.toString())
    }

    @Test
    fun `a Fabric instance launches the game through the loader`() = runBlocking<Unit> {
        useTempStorage(tmp)
        val instance = instance(LoaderType.FABRIC, "0.15.11")
        val base = installVanilla(instance.mcVersion)
        val fabric = FabricInstaller(instance.mcVersion, instance.loaderVersion!!, FileDownloader()).installProfile(base)
        // Colons are replaced so the id can be used as a folder name; fabric-loader-0.15.11-1.20.1
        // contains none, so it stays as it is.
        val nativesKey = fabric.versionId.replace(':', '_')
        LibraryInstaller.installFabricLibraries(fabric, LauncherPaths.minecraftMetaDir.resolve("natives").resolve(nativesKey))
        val runtime = GameRuntime(fabric.versionId, fabric.mainClass, ClasspathBuilder.fabricClasspath(fabric), base, nativesKey)
        val java = JavaRuntimeResolver.resolveForInstance(instance, JavaConfig(), base.versionJson, listOf(currentJava()))
            ?: error("no Java for the test")

        val command = buildCommand(instance, runtime, java)
        // With Fabric, the main class after the classpath is the loader's KnotClient, while the
        // game's own main class shows up in the output below.
        assertEquals("net.fabricmc.loader.impl.launch.knot.KnotClient", command[command.indexOf("-cp") + 2])
        val output = launchAndCapture(instance, command)
        assertTrue("[standin] Fabric loader stand-in: KnotClient" in output, output)
        assertTrue("[standin] main class: net.minecraft.client.main.Main" in output)
        // The version id appears among the game arguments at an index that is not fixed, hence the
        // digit wildcard.
        assertTrue(Regex("""\[standin] arg\[\d+]: fabric-loader-0\.15\.11-1\.20\.1""").containsMatchIn(output))
    }
}
