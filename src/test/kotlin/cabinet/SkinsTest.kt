/*
 * Checks two parts of the skins tab. SkinsController's import, rename and delete are checked
 * against the skin library on disk, and SkinEditorState's undo and redo are checked after a pencil
 * stroke. The controller gets the literal token "token" and runs its work in the test's
 * runBlocking scope. busyWait waits for busy to clear and fails on an error status. Library checks
 * read both localSkins and the files under LauncherPaths.skinsDir: a png per skin id plus
 * index.json.
 */
package cabinet

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.config.StorageConfig
import dev.dorravo.launcher.profile.LauncherApiClient
import dev.dorravo.launcher.profile.SkinService
import dev.dorravo.launcher.skins.SkinStorage
import dev.dorravo.launcher.ui.screens.skins.EditorTool
import dev.dorravo.launcher.ui.screens.skins.SkinEditorState
import dev.dorravo.launcher.ui.screens.skins.SkinsController
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class SkinsTest {
    /**
     * Encodes a 64×64 ARGB image filled with one colour as PNG bytes.
     */
    private fun png(color: Int): ByteArray {
        val image = java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until 64) for (x in 0 until 64) image.setRGB(x, y, color)
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }

    @Test
    fun `import, rename and delete in the skins tab change the local library on disk`() = runBlocking {
        val home = Files.createTempDirectory("cabinet-skins")
        System.setProperty("user.home", home.toString())
        LauncherPaths.setStorageConfig(StorageConfig(launcherDataDir = home.resolve("data").toString()))
        val site = LauncherConfig().websiteUrl
        val file: Path = home.resolve("Мой скин.png")
        Files.write(file, png(0xFF336699.toInt()))

        val controller = SkinsController(
            LauncherApiClient(site, "token"), SkinService(site, "token"), SkinStorage.INSTANCE, this, { false }, {},
        )
        controller.importFile(file.toString())
        controller.busyWait()
        val skin = controller.localSkins.single()
        // The skin's name is the file name without .png, while its file is stored as <id>.png in
        // the skins directory.
        assertEquals("Мой скин", skin.name)
        val skinsDir = LauncherPaths.skinsDir
        assertTrue(skinsDir.resolve("${skin.id}.png").exists())

        controller.rename(skin, "Новое имя")
        controller.busyWait()
        assertEquals("Новое имя", controller.localSkins.single().name)
        // A rename must reach index.json as well as the in-memory list.
        assertTrue(skinsDir.resolve("index.json").readText().contains("Новое имя"))

        controller.deleteLocal(controller.localSkins.single())
        controller.busyWait()
        assertTrue(controller.localSkins.isEmpty())
        // A delete removes both the png and every mention of the id in index.json.
        assertFalse(skinsDir.resolve("${skin.id}.png").exists())
        assertFalse(skinsDir.resolve("index.json").readText().contains(skin.id))
    }

    /**
     * Polls every 10 ms while busy. A status flagged as an error then fails the test with its text
     * as the message, and a null status passes.
     */
    private suspend fun SkinsController.busyWait() {
        while (busy) kotlinx.coroutines.delay(10)
        status?.let { (text, error) -> assertFalse(error, text) }
    }

    @Test
    fun `undo after a paint restores the texture, redo paints it again`() {
        val state = SkinEditorState()
        state.newMannequin(false)
        val before = state.texture.pixels()
        state.tool = EditorTool.Pencil
        state.color = 0xFFFF0000.toInt()
        // (8, 8) is on the head's front face.
        state.beginStroke(8, 8)
        // A stroke from (8, 8) to (10, 8) must also cover (9, 8) with the chosen colour. The
        // assertions after undo show that one undo reverts the whole stroke.
        state.strokeTo(10, 8)
        state.endStroke()
        val painted = state.texture.pixels()
        assertNotEquals(before.toList(), painted.toList())
        assertEquals(0xFFFF0000.toInt(), state.texture.pixelAt(9, 8))
        assertTrue(state.canUndo)

        // undo must restore the exact pixels from before the stroke and enable redo. redo must
        // bring back the painted pixels.
        state.undo()
        assertContentEquals(before, state.texture.pixels())
        assertTrue(state.canRedo)
        state.redo()
        assertContentEquals(painted, state.texture.pixels())
    }
}
