/*
 * Verifies that MinecraftInstaller and FabricInstaller put files where the launcher expects them,
 * by hashing what was written. The vanilla test checks the version JSON, the client jar, every
 * library allowed on this OS with its native jar, the asset index and every asset object. The
 * rules test checks that an OS-restricted library is left off both the disk and the classpath. The
 * Fabric test checks the loader libraries, the ready marker and the classpath order.
 */
package game

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.fabric.FabricInstaller
import dev.dorravo.launcher.launch.ClasspathBuilder
import dev.dorravo.launcher.minecraft.AssetIndex
import dev.dorravo.launcher.minecraft.LibraryRules
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.io.TempDir

class GameInstallTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * Turns group:artifact:version into a repository path, e.g. net.fabricmc:intermediary:1.20.1
     * becomes net/fabricmc/intermediary/1.20.1/intermediary-1.20.1.jar; destructuring ignores any
     * fourth part.
     */
    private fun mavenPath(name: String): String {
        val (group, artifact, version) = name.split(":")
        return "${group.replace('.', '/')}/$artifact/$version/$artifact-$version.jar"
    }

    @Test
    fun `vanilla install lays out version json, client jar, libraries and assets with verified hashes`() = runBlocking<Unit> {
        useTempStorage(tmp)
        val version = installVanilla("1.20.1")
        val json = version.versionJson

        assertTrue(Files.exists(version.dir.resolve("1.20.1.json")))
        assertEquals(json.downloads.client.sha1, FileDownloader.sha1Hex(version.jarFile))

        val allowed = json.libraries.filter { LibraryRules.isAllowed(it) }
        // Requiring at least three libraries keeps the loop below from passing on an empty list.
        assertTrue(allowed.size >= 3)
        for (library in allowed) {
            // The non-null asserts demand that every allowed library carries an artifact download.
            val artifact = library.downloads!!.artifact!!
            assertEquals(artifact.sha1, FileDownloader.sha1Hex(version.librariesDir.resolve(mavenPath(library.name))), library.name)
            // A native jar sits beside the main jar with the OS classifier appended, e.g.
            // name-1.0.jar becomes name-1.0-<classifier>.jar.
            library.downloads!!.classifiers?.get(LibraryRules.currentClassifier())?.let { native ->
                val nativeJar = version.librariesDir.resolve(mavenPath(library.name).replace(".jar", "-${LibraryRules.currentClassifier()}.jar"))
                assertEquals(native.sha1, FileDownloader.sha1Hex(nativeJar))
            }
        }

        val indexFile = version.assetsDir.resolve("indexes/${json.assetIndex.id}.json")
        // The index file is checked against the hash the version JSON gives for it before it is
        // parsed.
        assertEquals(json.assetIndex.sha1, FileDownloader.sha1Hex(indexFile))
        val index = Json.decodeFromString(AssetIndex.serializer(), indexFile.readText())
        assertTrue(index.objects.isNotEmpty())
        for (obj in index.objects.values) {
            // Objects are content-addressed: objects/, the first two hex digits, then the full
            // hash, e.g. a hash starting ab goes under objects/ab/; each file's SHA-1 must equal
            // its name.
            assertEquals(obj.hash, FileDownloader.sha1Hex(version.assetsDir.resolve("objects/${obj.hash.take(2)}/${obj.hash}")))
        }
    }

    @Test
    fun `a library whose rules exclude this OS is left out`() = runBlocking<Unit> {
        useTempStorage(tmp)
        val version = installVanilla("1.20.1")
        // The stand-in version lists ca.weblite:java-objc-bridge for macOS only.
        val macOnly = version.versionJson.libraries.single { it.name.startsWith("ca.weblite:java-objc-bridge") }
        // The expected result follows the host OS: on macOS the library must be allowed,
        // downloaded and on the classpath, and elsewhere it must be absent from all three.
        val onThisOs = System.getProperty("os.name").lowercase().contains("mac")
        assertEquals(onThisOs, LibraryRules.isAllowed(macOnly))
        val jar = version.librariesDir.resolve(mavenPath(macOnly.name))
        assertEquals(onThisOs, Files.exists(jar))
        assertEquals(onThisOs, ClasspathBuilder.vanillaClasspath(version).contains(jar.toAbsolutePath().toString()))
    }

    @Test
    fun `a Fabric install adds its loader libraries`() = runBlocking<Unit> {
        useTempStorage(tmp)
        val base = installVanilla("1.20.1")
        // The Fabric profile is built on top of the vanilla install just made.
        val fabric = FabricInstaller("1.20.1", "0.15.11", FileDownloader()).installProfile(base)

        assertEquals("fabric-loader-0.15.11-1.20.1", fabric.versionId)
        assertEquals("net.fabricmc.loader.impl.launch.knot.KnotClient", fabric.mainClass)
        // The ready marker is keyed by game version and loader version.
        assertTrue(Files.exists(FabricInstaller.getReadyMarker("1.20.1", "0.15.11")))
        val classpath = ClasspathBuilder.fabricClasspath(fabric)
        val libraries = LauncherPaths.minecraftMetaDir.resolve("libraries")
        // The mixin version contains a plus sign, which mavenPath keeps verbatim in the folder and
        // file name.
        for (name in listOf("net.fabricmc:fabric-loader:0.15.11", "net.fabricmc:intermediary:1.20.1", "net.fabricmc:sponge-mixin:0.15.4+mixin.0.8.7")) {
            val jar = libraries.resolve(mavenPath(name))
            assertTrue(Files.exists(jar), name)
            assertTrue(jar.toAbsolutePath().toString() in classpath, name)
        }
        // Vanilla libraries and the client jar stay on the classpath; the client jar goes last.
        assertEquals(base.jarFile.toAbsolutePath().toString(), classpath.last())
    }
}
