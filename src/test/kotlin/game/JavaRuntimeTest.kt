/*
 * Tests the Java runtime path on temporary launcher storage. It covers working out which Java
 * major a Minecraft version needs, finding a matching runtime, and downloading and unpacking one
 * that is absent. Each test first calls useTempStorage with the JUnit temp directory before
 * touching LauncherPaths. Each test also skips itself with assumeTrue when this machine's Java
 * leaves nothing to check.
 */
package game

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.config.JavaConfig
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.java.JavaDiscovery
import dev.dorravo.launcher.java.JavaDownloader
import dev.dorravo.launcher.java.JavaRuntimeResolver
import dev.dorravo.launcher.java.MinecraftJavaRequirements
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.io.TempDir

class JavaRuntimeTest {
    @TempDir
    lateinit var tmp: Path

    @Test
    fun `discovery picks a Java that fits the version's requirement`() = runBlocking<Unit> {
        useTempStorage(tmp)
        val machineMajor = Runtime.version().feature()
        // Only the three majors known here map to a version. Any other running Java, for example
        // 11, gives null, and the test is skipped at the next line rather than failed.
        val mcVersion = mapOf(17 to "1.20.1", 21 to "1.21.1", 25 to "26.3")[machineMajor]
        assumeTrue(mcVersion != null, "this machine's Java $machineMajor is no Minecraft requirement")
        val versionJson = installVanilla(mcVersion!!).versionJson
        val required = MinecraftJavaRequirements.requiredMajor(mcVersion, versionJson.javaVersion?.majorVersion)
        // The requirement is computed from the version id and its JSON's javaVersion, and it must
        // equal the running JVM's major. So a runtime of that major is known to exist for the
        // discovery below.
        assertEquals(machineMajor, required)

        val discovered = JavaDiscovery.discoverUntilMajor(required, JavaConfig(), LauncherPaths.javaDir)
        val picked = assertNotNull(JavaRuntimeResolver.resolveForMajor(required, JavaConfig(), discovered))
        assertEquals(required, picked.majorVersion)
        assertNotNull(JavaDiscovery.javaExecutable(picked.path))
    }

    @Test
    fun `a missing Java is downloaded from the archive and unpacked`() = runBlocking<Unit> {
        useTempStorage(tmp)
        val present = JavaDiscovery.discoverUntilMajor(25, JavaConfig(), LauncherPaths.javaDir).map { it.majorVersion }.toSet()
        // Tries 25, then 21, then 17. It takes the first major that discovery did not find and
        // that has a download package; with only 25 installed it picks 21.
        val missing = listOf(25, 21, 17).firstOrNull { it !in present && MinecraftJavaRequirements.hasDownloadPackage(it) }
        assumeTrue(missing != null, "every downloadable Java is already installed here")
        // Before the download, resolution over the managed runtimes must give null for that major.
        // So the later success can only come from this install.
        assertEquals(null, JavaRuntimeResolver.resolveForMajor(missing!!, JavaConfig(), JavaDiscovery.probeAllManagedJava()))

        val installed = JavaDownloader.downloadAndInstall(FileDownloader(), missing)
        assertEquals(missing, installed.majorVersion)
        // Compared after absolute normalization, because the returned path is expected in that
        // form.
        assertEquals(LauncherPaths.jreDir(missing).toAbsolutePath().normalize(), installed.path)
        assertTrue(Files.isRegularFile(installed.path.resolve("bin/java")))
        // The archive is gone and the next discovery finds the unpacked runtime as the launcher's own.
        assertTrue(Files.list(LauncherPaths.downloadsDir).use { it.noneMatch { f -> f.fileName.toString().startsWith("java$missing-archive") } })
        val resolved = assertNotNull(JavaRuntimeResolver.resolveForMajor(missing, JavaConfig(), JavaDiscovery.probeAllManagedJava()))
        assertEquals("managed", resolved.source)
    }
}
