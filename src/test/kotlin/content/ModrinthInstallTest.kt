/*
 * Installs mods end to end through a ModrinthApiClient and checks that required dependencies come
 * along. The first test installs a searched mod version with ModrinthInstaller and expects both
 * jars in the instance's mods folder. The second places only the mod jar by hand and has
 * ModpackDependencyResolver report the unmet link. It then lets enrichModpackDependencies fetch
 * the missing jar and rescan. Each test calls useTempStorage first, so launcher paths point inside
 * the JUnit temp folder.
 */
package content

import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.instance.ContentType
import dev.dorravo.launcher.instance.InstanceContentScanner
import dev.dorravo.launcher.instance.InstanceFingerprint
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.instance.ModDependencyKind
import dev.dorravo.launcher.instance.ModInstaller
import dev.dorravo.launcher.instance.ModpackDependencyResolver
import dev.dorravo.launcher.loader.LoaderType
import dev.dorravo.launcher.modrinth.ModrinthApi
import dev.dorravo.launcher.modrinth.ModrinthApiClient
import dev.dorravo.launcher.modrinth.ModrinthInstaller
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class ModrinthInstallTest {
    @TempDir
    lateinit var tmp: Path

    @Test
    fun `installing a mod pulls its required dependency`() = runBlocking {
        useTempStorage(tmp)
        val gameDir = tmp.resolve("inst").also { Files.createDirectories(it) }
        val instance = LauncherInstance(
            id = "inst", name = "Inst", mcVersion = "1.20.1", loaderVersion = "0.15.11",
            loaderType = LoaderType.FABRIC, gameDir = gameDir.toString(),
        )
        val api = ModrinthApiClient()
        // single() fails the test unless the search for "fancy" yields exactly one hit; its
        // project_id feeds the install below.
        val hit = ModrinthApi.searchMods(api, "fancy").hits.single()

        // FancyV001 picks one exact version; the returned batch keeps the chosen file (primary)
        // apart from the dependencies pulled in for it.
        val batch = ModrinthInstaller(FileDownloader(), api).installToInstance(instance, hit.project_id, "FancyV001", ContentType.MODS)

        assertEquals("mods/fancymod-2.1.0.jar", batch.primary.relativePath)
        // Only CoreLib01 may appear, so any other dependency installed alongside would fail this
        // check.
        assertEquals(listOf("CoreLib01"), batch.dependencies.map { it.projectId })
        assertTrue(Files.isRegularFile(gameDir.resolve("mods/fancymod-2.1.0.jar")))
        // the newest Core Lib for the game version and loader
        assertTrue(Files.isRegularFile(gameDir.resolve("mods/corelib-1.1.0.jar")))
    }

    @Test
    fun `a missing required dependency is found through Modrinth and installed`() = runBlocking {
        useTempStorage(tmp)
        // No folders are created here before the download writes into mods/.
        val gameDir = tmp.resolve("inst2")
        val api = ModrinthApiClient()
        val fancy = api.getProjectVersions("fancymod").single().files.single()
        // The jar is fetched directly with its SHA-1, skipping the installers, so the instance
        // holds the mod but not its dependency.
        FileDownloader().downloadFile(
            DownloadTask(id = fancy.filename, url = fancy.url, destination = gameDir.resolve("mods/${fancy.filename}"), expectedSha1 = fancy.hashes["sha1"]),
        )

        // The scan result gives the resolver its jar list, and the game version and loader strings
        // narrow what it looks up.
        val resolved = ModpackDependencyResolver.resolveModpack(gameDir, InstanceContentScanner.scan(gameDir), api, "1.20.1", "fabric")
        val entry = resolved.entries.single()
        assertEquals("FancyMd01", entry.modrinth?.projectId)
        val links = entry.dependencies.filter { it.projectId == "CoreLib01" }
        // Before enrichment, every link to CoreLib01 must be REQUIRED and unsatisfied; the list is
        // printed on failure.
        assertTrue(links.isNotEmpty() && links.all { it.kind == ModDependencyKind.REQUIRED && !it.satisfied }, links.toString())

        // The trailing lambda is the rescan step: it invalidates InstanceFingerprint for the path
        // before calling scan again.
        val enriched = ModpackDependencyResolver.enrichModpackDependencies(
            gameDir, resolved, api, ModInstaller(FileDownloader(), api), "1.20.1", "fabric",
        ) { path -> InstanceFingerprint.invalidate(path); InstanceContentScanner.scan(path) }

        assertTrue(Files.isRegularFile(gameDir.resolve("mods/corelib-1.1.0.jar")))
        val fancyAfter = enriched.entries.single { it.fabricModId == "fancymod" }
        // After enrichment a link may be matched by mod id corelib or by project id, so both are
        // accepted, and all of them must be satisfied.
        val after = fancyAfter.dependencies.filter { it.modId == "corelib" || it.projectId == "CoreLib01" }
        assertTrue(after.isNotEmpty() && after.all { it.satisfied }, after.toString())
    }
}
