/*
 * Tests instance content handling on a small sample instance in a JUnit temp directory: two Fabric
 * mod jars, where fancymod depends on corelib, one resource pack and one shader pack.
 * InstanceContentScanner.scan lists the files per category. LoadModMetadata and
 * ModDependencyResolver add mod ids, versions and dependency links, and DependencyTreeBuilder
 * turns those links into a graph. DisabledFiles toggles a file with a .disabled suffix, and
 * ContentCacheStore returns a scan only for the fingerprint it was written with.
 */
package content

import dev.dorravo.launcher.instance.ContentCacheStore
import dev.dorravo.launcher.instance.ContentType
import dev.dorravo.launcher.instance.DependencyResolver
import dev.dorravo.launcher.instance.DependencyTreeBuilder
import dev.dorravo.launcher.instance.DisabledFiles
import dev.dorravo.launcher.instance.InstanceContentScanner
import dev.dorravo.launcher.instance.InstanceFingerprint
import dev.dorravo.launcher.instance.LoadModMetadata
import dev.dorravo.launcher.instance.ModDependencyResolver
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class ContentScanTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * Writes the same layout into tmp/inst on every call. fancymod 2.1.0 declares corelib >=1.0.0,
     * which the 1.0.0 jar meets.
     */
    private fun sampleInstance(): Path {
        val dir = tmp.resolve("inst")
        writeModJar(dir.resolve("mods/fancymod-2.1.0.jar"), "fancymod", "2.1.0", mapOf("corelib" to ">=1.0.0"))
        writeModJar(dir.resolve("mods/corelib-1.0.0.jar"), "corelib", "1.0.0")
        Files.createDirectories(dir.resolve("resourcepacks"))
        Files.write(dir.resolve("resourcepacks/Faithful.zip"), zipBytes(mapOf("pack.mcmeta" to "{}")))
        Files.createDirectories(dir.resolve("shaderpacks"))
        Files.write(dir.resolve("shaderpacks/Sildurs.zip"), zipBytes(mapOf("shaders/a.fsh" to "x")))
        return dir
    }

    @Test
    fun `scan finds mods, resource packs and shaders and reads the mod id and version`() = runBlocking {
        useTempStorage(tmp)
        val dir = sampleInstance()
        // A resource pack may also sit unpacked as a folder.
        Files.createDirectories(dir.resolve("resourcepacks/Unpacked")).resolve("pack.mcmeta").toFile().writeText("{}")
        val summary = InstanceContentScanner.scan(dir)

        // The expected lists are in name order, and the unpacked folder is listed by its folder
        // name.
        assertEquals(listOf("corelib-1.0.0.jar", "fancymod-2.1.0.jar"), summary.byCategory(ContentType.MODS).map { it.name })
        assertEquals(listOf("Faithful.zip", "Unpacked"), summary.byCategory(ContentType.RESOURCEPACKS).map { it.name })
        assertEquals(listOf("Sildurs.zip"), summary.byCategory(ContentType.SHADERS).map { it.name })

        // LoadModMetadata runs as a coroutineScope block and returns a pair. Its first part is the
        // summary with the id and version from each jar's fabric.mod.json.
        val (withMeta, _) = coroutineScope(LoadModMetadata(summary))
        val fancy = withMeta.entries.single { it.name == "fancymod-2.1.0.jar" }
        assertEquals("fancymod", fancy.fabricModId)
        assertEquals("2.1.0", fancy.version)
    }

    @Test
    fun `disabling a mod renames it and enabling restores it`() {
        val dir = sampleInstance()
        val jar = dir.resolve("mods/corelib-1.0.0.jar")

        // Disabling appends .disabled, so the original path no longer exists. scan still lists the
        // renamed file, with enabled false.
        val disabled = DisabledFiles.setEnabled(jar, false)
        assertEquals("corelib-1.0.0.jar.disabled", disabled.fileName.toString())
        assertFalse(Files.exists(jar))
        val entry = InstanceContentScanner.scan(dir).entries.single { it.relativePath == "mods/corelib-1.0.0.jar.disabled" }
        assertFalse(entry.enabled)

        // Enabling strips the suffix and returns the original path.
        val restored = DisabledFiles.setEnabled(disabled, true)
        assertEquals(jar, restored)
        assertTrue(InstanceContentScanner.scan(dir).entries.single { it.name == "corelib-1.0.0.jar" }.enabled)
    }

    @Test
    fun `enabling refuses to overwrite a file of the same name`() {
        val dir = sampleInstance()
        val jar = dir.resolve("mods/corelib-1.0.0.jar")
        // With both corelib-1.0.0.jar and a .disabled copy present, enabling would have to replace
        // the jar, so setEnabled must throw IllegalStateException.
        Files.copy(jar, dir.resolve("mods/corelib-1.0.0.jar.disabled"))
        assertFailsWith<IllegalStateException> {
            DisabledFiles.setEnabled(dir.resolve("mods/corelib-1.0.0.jar.disabled"), true)
        }
    }

    @Test
    fun `a disabled dependency leaves the dependent mod unsatisfied in the tree`() = runBlocking {
        useTempStorage(tmp)
        val dir = sampleInstance()
        // corelib is disabled before scanning. fancymod's link to it must therefore point at the
        // .disabled file and still be unsatisfied.
        DisabledFiles.setEnabled(dir.resolve("mods/corelib-1.0.0.jar"), false)
        val (summary, meta) = coroutineScope(LoadModMetadata(InstanceContentScanner.scan(dir)))
        // ModDependencyResolver gets a ModrinthApiClient as well as the summary and metadata, and
        // linkDependencies then fills each entry's dependency links.
        val linked = DependencyResolver.linkDependencies(
            coroutineScope(ModDependencyResolver(summary, meta, dev.dorravo.launcher.modrinth.ModrinthApiClient())),
        )
        val fancy = linked.entries.single { it.fabricModId == "fancymod" }
        val link = fancy.dependencies.single { it.modId == "corelib" }
        assertFalse(link.satisfied)
        assertEquals("mods/corelib-1.0.0.jar.disabled", link.linkedRelativePath)

        // The tree rooted at fancymod holds two nodes with ids of the form file:<relative path>,
        // joined by one edge even though the link is unsatisfied.
        val tree = DependencyTreeBuilder.buildTree(linked, "mods/fancymod-2.1.0.jar")
        assertEquals(setOf("file:mods/fancymod-2.1.0.jar", "file:mods/corelib-1.0.0.jar.disabled"), tree.nodes.map { it.id }.toSet())
        assertEquals(1, tree.edges.size)
    }

    @Test
    fun `the content cache is used only while the folders keep their fingerprint`() {
        val dir = sampleInstance()
        val summary = InstanceContentScanner.scan(dir)
        // The cache is stored under the fingerprint taken now, and reading it with that same
        // fingerprint returns the same relative paths.
        val fingerprint = InstanceFingerprint.getFingerprint(dir)
        ContentCacheStore.writeCache(dir, fingerprint, summary, System.currentTimeMillis())

        assertEquals(summary.entries.map { it.relativePath }, ContentCacheStore.readCache(dir, fingerprint)?.entries?.map { it.relativePath })

        writeModJar(dir.resolve("mods/extra-1.0.jar"), "extra", "1.0")
        // After a jar is added, the fingerprint for dir is invalidated, and getFingerprint must
        // then return a different value. Reading the cache with the new value gives null.
        InstanceFingerprint.invalidate(dir)
        val changed = InstanceFingerprint.getFingerprint(dir)
        assertNotEquals(fingerprint, changed)
        assertNull(ContentCacheStore.readCache(dir, changed))
    }
}
