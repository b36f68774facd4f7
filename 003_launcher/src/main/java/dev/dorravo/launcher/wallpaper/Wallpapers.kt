/*
 * Keeps one wallpaper image in the backgrounds directory, always named "wallpaper.<ext>". An
 * import only overwrites a file with the same extension. Copies with other extensions stay until
 * deleteOldWallpapers removes them.
 */
package dev.dorravo.launcher.wallpaper

import dev.dorravo.launcher.LauncherPaths
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.extension
import kotlin.io.path.name

object Wallpapers {
    private val extensions = setOf("jpg", "jpeg", "png", "webp", "bmp")

    // Copies the image into the backgrounds directory; unknown extensions are stored as jpg
    @JvmStatic
    fun importWallpaper(source: String): String? {
        val input = Path.of(source)
        // A missing source or a directory returns null, but a failing copy still throws.
        if (!Files.isRegularFile(input)) return null
        // For example, "PNG" becomes "png", and "gif" is stored as wallpaper.jpg without
        // converting the image data.
        val ext = input.extension.lowercase().takeIf { it in extensions } ?: "jpg"
        val target = LauncherPaths.backgroundsDir.resolve("wallpaper.$ext")
        Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING)
        return target.toAbsolutePath().toString()
    }

    @JvmStatic
    fun existingFilePath(path: String?): String? {
        // Null or blank input returns null without touching the filesystem.
        if (path.isNullOrBlank()) return null
        val candidate = Path.of(path)
        return if (Files.isRegularFile(candidate)) candidate.toAbsolutePath().toString() else null
    }

    @JvmStatic
    fun deleteOldWallpapers() {
        val dir = LauncherPaths.backgroundsDir
        if (!Files.isDirectory(dir)) return
        // use closes the directory stream that Files.list keeps open.
        Files.list(dir).use { files ->
            files.filter { it.isWallpaperFile() }.forEach { Files.deleteIfExists(it) }
        }
    }

    /**
     * Matches by name prefix only, so every file starting with "wallpaper." is deleted, whatever
     * its extension.
     */
    private fun Path.isWallpaperFile(): Boolean =
        fileName.name.startsWith("wallpaper.")
}
