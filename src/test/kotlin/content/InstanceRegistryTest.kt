/*
 * Checks that InstanceRegistry keeps instances across new registry objects and recovers when its
 * index is lost. Each test redirects storage to a temp folder, and each check builds a new
 * registry and calls loadIndex, so it sees only what was written to disk.
 */
package content

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.instance.InstanceRegistry
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.loader.LoaderType
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class InstanceRegistryTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * gameDir is taken from LauncherPaths.instancesDir, so this must be called after
     * useTempStorage for the folder to land under tmp.
     */
    private fun instance(id: String) = LauncherInstance(
        id = id,
        name = "Pack $id",
        mcVersion = "1.20.1",
        loaderVersion = "0.15.11",
        loaderType = LoaderType.FABRIC,
        gameDir = LauncherPaths.instancesDir.resolve(id).toString(),
    )

    @Test
    fun `created instance is listed after a restart and gone after delete`() {
        useTempStorage(tmp)
        val registry = InstanceRegistry().apply { loadIndex() }
        registry.saveInstance(instance("alpha"))
        registry.saveInstance(instance("beta"))

        val reloaded = InstanceRegistry().apply { loadIndex() }
        // Both saves must survive a reload, with the ids listed as alpha then beta and the loader
        // type read back.
        assertEquals(listOf("alpha", "beta"), reloaded.instances.value.map { it.id })
        assertEquals(LoaderType.FABRIC, reloaded.findInstance("alpha")?.loaderType)

        reloaded.removeInstance("alpha")
        val afterDelete = InstanceRegistry().apply { loadIndex() }
        assertEquals(listOf("beta"), afterDelete.instances.value.map { it.id })
        assertNull(afterDelete.findInstance("alpha"))
    }

    @Test
    fun `lost index is rebuilt from the instance folders`() {
        useTempStorage(tmp)
        val registry = InstanceRegistry().apply { loadIndex() }
        registry.saveInstance(instance("gamma"))
        // Both index.json and its .bak copy are removed. loadIndex must still find gamma from the
        // instance folders and set lastStatus.
        Files.delete(LauncherPaths.instancesDir.resolve("index.json"))
        Files.deleteIfExists(LauncherPaths.instancesDir.resolve("index.json.bak"))

        val rebuilt = InstanceRegistry().apply { loadIndex() }
        assertNotNull(rebuilt.findInstance("gamma"))
        assertNotNull(rebuilt.lastStatus)
    }
}
