/*
 * Loads a background image file for Compose on the IO dispatcher and scales it down so its longest
 * side is at most 1920 px. Decoded bitmaps go into a shared map keyed by path and modification
 * time, which is trimmed back after each insert. Any read or decode error yields null.
 */
package dev.dorravo.launcher.ui.background

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image
import org.jetbrains.skia.Surface

private val bitmapCache = Collections.synchronizedMap(LinkedHashMap<String, ImageBitmap>())
private const val MAX_BACKGROUND_SIDE_PX = 1920

@Composable
fun rememberBackgroundImage(path: String?): ImageBitmap? {
    // Keyed on path, so a new path resets the image to null until its own load finishes.
    val image = remember(path) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(path) {
        image.value = path?.let { loadBackgroundBitmap(it) }
    }
    return image.value
}

private suspend fun loadBackgroundBitmap(path: String): ImageBitmap? =
    withContext(Dispatchers.IO) {
        runCatching {
            val file = Path.of(path)
            // A missing path or a directory gives null without touching the cache.
            if (!Files.isRegularFile(file)) return@runCatching null
            // Saving the file again changes the millisecond stamp and so the key, which makes the
            // cache reload an edited file instead of serving the old bitmap.
            val stamp = "$path:${Files.getLastModifiedTime(file).toMillis()}"
            bitmapCache[stamp]?.let { return@runCatching it }
            // Evict cached entries of other versions of this file.
            bitmapCache.keys.filter { it.startsWith("$path:") }.forEach { bitmapCache.remove(it) }
            val bytes = Files.readAllBytes(file)
            val source = Image.makeFromEncoded(bytes)
            val longestSide = maxOf(source.width, source.height).toFloat()
            val bitmap =
                if (longestSide <= MAX_BACKGROUND_SIDE_PX) {
                    source.toComposeImageBitmap()
                } else {
                    // Example: a 3840x2160 image gets scale 0.5 and is drawn onto a 1920x1080
                    // surface.
                    val scale = MAX_BACKGROUND_SIDE_PX / longestSide
                    val target = Surface.makeRasterN32Premul(
                        (source.width * scale).toInt().coerceAtLeast(1),
                        (source.height * scale).toInt().coerceAtLeast(1),
                    )
                    val canvas = target.canvas
                    canvas.scale(scale, scale)
                    canvas.drawImage(source, 0f, 0f)
                    target.makeImageSnapshot().toComposeImageBitmap()
                }
            bitmapCache[stamp] = bitmap
            // Keep the cache bounded by dropping the oldest entry.
            if (bitmapCache.size > 4) {
                // LinkedHashMap keeps insertion order, so the first key is the oldest inserted
                // entry.
                bitmapCache.keys.firstOrNull()?.let { bitmapCache.remove(it) }
            }
            bitmap
        }.getOrNull()
    }
