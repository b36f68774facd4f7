/*
 * Tests importing, resolving and deleting wallpapers under a launcher data directory inside a temp
 * folder. After each test, reset restores the default StorageConfig and deletes the folder, so
 * later tests see the default paths.
 */
package ui

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.config.StorageConfig
import dev.dorravo.launcher.wallpaper.Wallpapers
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class WallpapersTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own folder.
     */
    private val dir = Files.createTempDirectory("ui-wallpapers")

    @AfterTest
    fun reset() {
        LauncherPaths.setStorageConfig(StorageConfig())
        dir.toFile().deleteRecursively()
    }

    @Test
    fun importCopiesIntoBackgroundsAndResolvesBack() {
        LauncherPaths.setStorageConfig(StorageConfig(launcherDataDir = dir.resolve("data").toString()))
        val source = dir.resolve("photo.PNG").also { Files.write(it, byteArrayOf(1, 2, 3)) }
        val stored = Wallpapers.importWallpaper(source.toString())!!
        // The stored name takes a lowercase extension from the source, so photo.PNG becomes
        // wallpaper.png.
        assertTrue(stored.endsWith("wallpaper.png"), stored)
        assertEquals(stored, Wallpapers.existingFilePath(stored))
        // An unknown extension is stored as jpg; a missing file is refused.
        val odd = dir.resolve("photo.heic").also { Files.write(it, byteArrayOf(4)) }
        assertTrue(Wallpapers.importWallpaper(odd.toString())!!.endsWith("wallpaper.jpg"))
        assertNull(Wallpapers.importWallpaper(dir.resolve("missing.png").toString()))
        // After deleteOldWallpapers, existingFilePath gives null for the stored path because its
        // file is gone.
        Wallpapers.deleteOldWallpapers()
        assertNull(Wallpapers.existingFilePath(stored))
    }
}
