/*
 * Tests modpack install, repair, update and resumed update using .mrpack files fetched through
 * ModrinthApiClient. ModpackInstaller unpacks a downloaded pack into a new registered instance,
 * and MrpackInstaller and MrpackRepairer then work on that instance's game folder. Each test calls
 * useTempStorage first, so the registry, instances and journals live under the JUnit temp
 * directory. One FileDownloader serves every step of a test.
 */
package content

import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.instance.InstanceContentScanner
import dev.dorravo.launcher.instance.InstanceRegistry
import dev.dorravo.launcher.instance.ModpackUpdateChecker
import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.loader.LoaderType
import dev.dorravo.launcher.modrinth.ModrinthApiClient
import dev.dorravo.launcher.mrpack.ModpackInstaller
import dev.dorravo.launcher.mrpack.MrpackInstaller
import dev.dorravo.launcher.mrpack.MrpackRepairer
import dev.dorravo.launcher.recovery.JournalStore
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ModpackTest {
    @TempDir
    lateinit var tmp: Path

    private val downloader = FileDownloader()

    /** Fetches a version of the stub's "test-pack" modpack as a .mrpack file. */
    private suspend fun downloadPack(versionId: String): Path {
        // single fails unless exactly one version has this id and that version has exactly one
        // file. The file's sha1 from its hashes map is passed as the expected hash.
        val version = ModrinthApiClient().getProjectVersions("test-pack").single { it.id == versionId }
        val file = version.files.single()
        val target = tmp.resolve("downloads").resolve(file.filename)
        downloader.downloadFile(DownloadTask(id = file.filename, url = file.url, destination = target, expectedSha1 = file.hashes["sha1"]))
        return target
    }

    @Test
    fun `installing the mrpack lays out its files and overrides`() = runBlocking {
        useTempStorage(tmp)
        val registry = InstanceRegistry().apply { loadIndex() }
        val instance = ModpackInstaller(downloader, registry).installModpack(downloadPack("PackV0001"), "en") {}

        val dir = Path.of(instance.gameDir)
        assertTrue(Files.isRegularFile(dir.resolve("mods/corelib-1.0.0.jar")))
        assertTrue(Files.isRegularFile(dir.resolve("mods/fancymod-2.1.0.jar")))
        assertEquals("pack config v1\n", dir.resolve("config/testpack.txt").readText())
        assertTrue(Files.isRegularFile(dir.resolve("resourcepacks/TestArt.zip")))
        assertEquals(LoaderType.FABRIC, instance.loaderType)
        assertEquals("0.15.11", instance.loaderVersion)
        assertEquals("1.20.1", instance.mcVersion)
        // The installed instance must be the registry's only entry.
        assertEquals(listOf(instance.id), registry.instances.value.map { it.id })
    }

    @Test
    fun `a pack file with a wrong hash is refused and nothing is kept`() = runBlocking {
        useTempStorage(tmp)
        // The hand-written index uses fancymod's real download URL but a SHA-1 other than the
        // file's, so the download check must fail.
        val good = ModrinthApiClient().getProjectVersions("fancymod").single().files.single()
        val index = """
            {"formatVersion": 1, "game": "minecraft", "versionId": "1.0", "name": "Broken Pack",
             "dependencies": {"minecraft": "1.20.1", "fabric-loader": "0.15.11"},
             "files": [{"path": "mods/fancymod-2.1.0.jar", "downloads": ["${good.url}"],
                        "hashes": {"sha1": "${"0".repeat(40)}"}, "env": {"client": "required"}}]}
        """.trimIndent()
        val pack = tmp.resolve("broken.mrpack")
        Files.write(pack, zipBytes(mapOf("modrinth.index.json" to index, "overrides/config/a.txt" to "a")))
        val registry = InstanceRegistry().apply { loadIndex() }

        val error = assertThrows<Exception> { runBlocking { ModpackInstaller(downloader, registry).installModpack(pack, "en") {} } }
        // The error may be wrapped, so the whole cause chain is searched for "mismatch". The
        // registry must stay empty and no instance folder may remain.
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any { "mismatch" in it.message.orEmpty() }, error.toString())
        assertTrue(registry.instances.value.isEmpty())
        val left = LauncherPaths.instancesDir.listDirectoryEntries().filter { Files.isDirectory(it) }
        assertTrue(left.isEmpty(), "left behind: $left")
    }

    @Test
    fun `repair restores a damaged pack file`() = runBlocking {
        useTempStorage(tmp)
        val registry = InstanceRegistry().apply { loadIndex() }
        val instance = ModpackInstaller(downloader, registry).installModpack(downloadPack("PackV0001"), "en") {}
        val jar = Path.of(instance.gameDir).resolve("mods/fancymod-2.1.0.jar")
        val original = Files.readAllBytes(jar)
        // The jar is overwritten with other bytes, so the file exists but is wrong. repair checks
        // both pack files, reports this one in missing, and restores the original bytes.
        Files.write(jar, "broken".toByteArray())

        val result = MrpackRepairer(downloader).repair(instance) {}

        assertEquals(2, result.checked)
        assertEquals(listOf("mods/fancymod-2.1.0.jar"), result.missing)
        assertTrue(original.contentEquals(Files.readAllBytes(jar)))
    }

    @Test
    fun `an update replaces changed files and keeps the user's own`() = runBlocking {
        useTempStorage(tmp)
        val registry = InstanceRegistry().apply { loadIndex() }
        val instance = ModpackInstaller(downloader, registry).installModpack(downloadPack("PackV0001"), "en") {}
        val dir = Path.of(instance.gameDir)
        // A jar and an options.txt that the pack does not list are added. The update must keep
        // both while swapping corelib 1.0.0 for 1.1.0 and the config for its v2 text.
        writeModJar(dir.resolve("mods/my-own.jar"), "myown", "1.0")
        Files.writeString(dir.resolve("options.txt"), "fov:90\n")

        val updated = MrpackInstaller(downloader, registry)
            .applyPackUpdate(dir, downloadPack("PackV0002"), modrinthVersionId = "PackV0002", uiLang = "en")

        assertFalse(Files.exists(dir.resolve("mods/corelib-1.0.0.jar")))
        assertTrue(Files.isRegularFile(dir.resolve("mods/corelib-1.1.0.jar")))
        assertTrue(Files.isRegularFile(dir.resolve("mods/fancymod-2.1.0.jar")))
        assertEquals("pack config v2\n", dir.resolve("config/testpack.txt").readText())
        assertTrue(Files.isRegularFile(dir.resolve("mods/my-own.jar")))
        assertEquals("fov:90\n", dir.resolve("options.txt").readText())
        // The new version id must be set on both the returned instance and the registry's copy.
        assertEquals("PackV0002", updated.modrinthVersionId)
        assertEquals("PackV0002", registry.findInstance(instance.id)?.modrinthVersionId)
    }

    @Test
    fun `an update interrupted during the swap is finished on the next launch`() = runBlocking {
        useTempStorage(tmp)
        val registry = InstanceRegistry().apply { loadIndex() }
        val instance = ModpackInstaller(downloader, registry).installModpack(downloadPack("PackV0001"), "en") {}
        val dir = Path.of(instance.gameDir)
        // state left by an update that stopped after its downloads: staged files, pending pack, journal in SWAP
        val hf = dir.resolve(".hf")
        // Install has left modrinth.index.json in .hf. The v2 pack is placed beside it as
        // pending.mrpack, and the index is copied to modrinth.index.prev.json.
        Files.copy(downloadPack("PackV0002"), hf.resolve("pending.mrpack"))
        Files.copy(hf.resolve("modrinth.index.json"), hf.resolve("modrinth.index.prev.json"))
        // The corelib CoreV0002 jar is downloaded into .hf/staging/mods with its SHA-1 checked.
        val core = ModrinthApiClient().getProjectVersions("corelib").single { it.id == "CoreV0002" }.files.single()
        downloader.downloadFile(
            DownloadTask(id = core.filename, url = core.url, destination = hf.resolve("staging/mods/${core.filename}"), expectedSha1 = core.hashes["sha1"]),
        )
        // The journal is keyed by packDirName(dir) and records a PACK_UPDATE at its SWAP step,
        // with the instance folder and target version as data.
        val key = MrpackInstaller.packDirName(dir)
        JournalStore.create(key, "PACK_UPDATE", "SWAP", mapOf("instanceDir" to dir.toString(), "modrinthVersionId" to "PackV0002"))

        // A new registry is loaded from disk and given the stored journal. applyJournalAsync must
        // finish the swap, return the instance at PackV0002, and delete both the journal and the
        // pending pack.
        val resumed = MrpackInstaller(downloader, InstanceRegistry().apply { loadIndex() })
            .applyJournalAsync(JournalStore.load(key)!!)

        assertEquals("PackV0002", resumed?.modrinthVersionId)
        assertFalse(Files.exists(dir.resolve("mods/corelib-1.0.0.jar")))
        assertTrue(Files.isRegularFile(dir.resolve("mods/corelib-1.1.0.jar")))
        assertEquals("pack config v2\n", dir.resolve("config/testpack.txt").readText())
        assertEquals(null, JournalStore.load(key))
        assertFalse(Files.exists(hf.resolve("pending.mrpack")))
    }

    @Test
    fun `update check marks only the pack mods that have a newer version`() = runBlocking {
        useTempStorage(tmp)
        val registry = InstanceRegistry().apply { loadIndex() }
        val instance = ModpackInstaller(downloader, registry).installModpack(downloadPack("PackV0001"), "en") {}
        val dir = Path.of(instance.gameDir)

        // checkUpdates gets the instance's Minecraft version, its loader, a fresh scan and a
        // ModrinthApiClient. Of the pack's mods, only corelib-1.0.0.jar may come back with
        // updateAvailable.
        val checked = ModpackUpdateChecker.checkUpdates(
            dir, instance.mcVersion, instance.loaderType, InstanceContentScanner.scan(dir), ModrinthApiClient(),
        )

        val updates = checked.entries.filter { it.updateAvailable }.map { it.name }
        assertEquals(listOf("corelib-1.0.0.jar"), updates)
    }
}
