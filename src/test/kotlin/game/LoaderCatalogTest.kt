/*
 * Tests the version catalogue and the Forge and NeoForge installers, each test working in its own
 * temporary directory. The catalogue test checks the Minecraft and loader version lists and their
 * newest-first numeric order, and also calls both descending comparators directly. Each install
 * test installs vanilla Minecraft, finds a Java executable from the running JVM, runs the loader
 * installer on that base, and then checks the instance's version id, ready marker and classpath.
 */
package game

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.launch.ClasspathBuilder
import dev.dorravo.launcher.loader.LoaderType
import dev.dorravo.launcher.neoforge.NeoForgeInstaller
import dev.dorravo.launcher.forge.ForgeInstaller
import dev.dorravo.launcher.version.ForgeVersionDescending
import dev.dorravo.launcher.version.NeoForgeVersionDescending
import dev.dorravo.launcher.version.VersionCatalogService
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class LoaderCatalogTest {
    @TempDir
    lateinit var tmp: Path

    @Test
    fun `the version catalogue lists Minecraft versions and each loader's versions for one of them`() = runBlocking<Unit> {
        // Each test passes its own temporary directory to useTempStorage before it creates any
        // service.
        useTempStorage(tmp)
        val catalog = VersionCatalogService()
        assertTrue("1.20.1" in catalog.listMinecraftVersions())

        val all = catalog.listAllLoaderVersions("1.20.1")
        // Indexing the map gives null for a missing key, so this passes only if vanilla has an
        // entry that is an empty list.
        assertEquals(emptyList(), all[LoaderType.VANILLA])
        assertTrue("0.15.11" in all.getValue(LoaderType.FABRIC))
        assertEquals(listOf("1.20.1-47.3.0", "1.20.1-47.2.0"), all[LoaderType.FORGE])
        // NeoForge numbers its versions after the Minecraft version: 21.1.x is for 1.21.1 only.
        assertEquals(emptyList(), all[LoaderType.NEOFORGE])
        assertEquals(listOf("21.1.77", "21.1.65"), catalog.listNeoForgeVersions("1.21.1"))
        assertEquals(emptyList(), catalog.listNeoForgeVersions("1.21"))
        // At least one detailed Fabric entry for 1.20.1 must be marked not stable.
        assertTrue(catalog.listFabricLoaderVersionsDetailed("1.20.1").any { !it.stable })
        // Newest first by number, not by text: 0.16.10 comes before 0.16.9, 21.1.77 before 21.1.9.
        assertEquals(listOf("0.19.5", "0.16.10-beta.1", "0.16.9", "0.15.11"), catalog.listFabricLoaderVersions("1.20.1"))
        // The input is in ascending order, and the comparator must put 21.1.77 first, where a
        // descending text sort would put 21.1.9 first.
        assertEquals(listOf("21.1.77", "21.1.9"), listOf("21.1.9", "21.1.77").sortedWith(NeoForgeVersionDescending()))
        // Both strings share the same Minecraft prefix, so the numbers after it decide the order:
        // 47.10.0 ranks above 47.9.1.
        assertEquals(listOf("1.20.1-47.10.0", "1.20.1-47.9.1"), listOf("1.20.1-47.9.1", "1.20.1-47.10.0").sortedWith(ForgeVersionDescending()))
    }

    @Test
    fun `a NeoForge install runs its installer and adds the profile's libraries`() = runBlocking<Unit> {
        useTempStorage(tmp)
        val base = installVanilla("1.21.1")
        // The !! fails the test if no Java executable is found under the running JVM's path.
        val java = dev.dorravo.launcher.java.JavaDiscovery.javaExecutable(currentJava().path)!!
        val instance = NeoForgeInstaller("1.21.1", "21.1.77", FileDownloader()).apply { setJavaPath(java) }.install(base)

        assertEquals("neoforge-21.1.77", instance.versionId)
        assertEquals("cpw.mods.bootstraplauncher.BootstrapLauncher", instance.mainClass)
        // The ready marker for this Minecraft and NeoForge pair must exist once install returns.
        assertTrue(Files.exists(NeoForgeInstaller.readyMarkerPath("1.21.1", "21.1.77")))
        val loaderJar = LauncherPaths.minecraftMetaDir.resolve("libraries/net/neoforged/loader-standin/21.1.77/loader-standin-21.1.77.jar")
        assertTrue(loaderJar.toAbsolutePath().toString() in ClasspathBuilder.neoforgeClasspath(instance))
        // Substituting into the profile's JVM arguments must give exactly one -DlibraryDirectory
        // entry with the absolute libraries path.
        assertEquals(
            listOf("-DlibraryDirectory=" + LauncherPaths.minecraftMetaDir.resolve("libraries").toAbsolutePath()),
            NeoForgeInstaller.substituteLibraryDirectory(instance.launchArguments!!.jvm, LauncherPaths.minecraftMetaDir.resolve("libraries")),
        )
    }

    @Test
    fun `a Forge install reads the installer's profile and puts its libraries on the classpath`() = runBlocking<Unit> {
        useTempStorage(tmp)
        val base = installVanilla("1.20.1")
        val java = dev.dorravo.launcher.java.JavaDiscovery.javaExecutable(currentJava().path)!!
        val forge = ForgeInstaller("1.20.1", "1.20.1-47.3.0", FileDownloader()).apply { setJavaPath(java) }.install(base)

        assertEquals("forge-1.20.1-47.3.0", forge.versionId)
        assertTrue(Files.exists(ForgeInstaller.readyMarkerPath("1.20.1", "1.20.1-47.3.0")))
        val loaderJar = LauncherPaths.minecraftMetaDir.resolve("libraries/net/minecraftforge/loader-standin/1.20.1-47.3.0/loader-standin-1.20.1-47.3.0.jar")
        val classpath = ClasspathBuilder.forgeClasspath(forge)
        assertTrue(loaderJar.toAbsolutePath().toString() in classpath)
        // The vanilla client jar must be the last classpath entry, after the Forge libraries.
        assertEquals(base.jarFile.toAbsolutePath().toString(), classpath.last())
    }
}
