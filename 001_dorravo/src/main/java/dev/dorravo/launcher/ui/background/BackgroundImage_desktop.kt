/*
 * Loads a background image from disk off the main thread and exposes it to Compose as a bitmap.
 * rememberBackgroundImage resets to null when the path changes and starts a new load.
 * loadBackgroundBitmap first checks a shared cache keyed by path and modification time. On a miss
 * it decodes with Skia, downscales large images, and caches the result, keeping at most four
 * entries.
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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.skia.Image
import org.jetbrains.skia.Surface

/**
 * For example, a 3840x2160 image is scaled by 0.5 to 1920x1080.
 */
private const val MAX_BACKGROUND_SIDE_PX = 1920

/** Decoded backgrounds keyed by "path:lastModifiedMillis", oldest first. */
private val bitmapCache = mutableMapOf<String, ImageBitmap>()

@Composable
fun rememberBackgroundImage(path: String?): ImageBitmap? {
    // Keying on path makes a new path start at null instead of briefly showing the old image.
    val loaded = remember(path) { mutableStateOf<ImageBitmap?>(null) }
    // Changing the path cancels the running load and starts a new one.
    LaunchedEffect(path) {
        loaded.value = path?.let { loadBackgroundBitmap(it) }
    }
    return loaded.value
}

/** Loads the image, downscaled so its longer side is at most [MAX_BACKGROUND_SIDE_PX]; null on any failure. */
private suspend fun loadBackgroundBitmap(path: String): ImageBitmap? =
    withContext(Dispatchers.IO) {
        runCatching {
            val file = Path.of(path)
            if (!Files.isRegularFile(file)) return@runCatching null
            // Including the modification time means an edited file at the same path misses the
            // cache and is reloaded.
            val key = "$path:${Files.getLastModifiedTime(file).toMillis()}"
            bitmapCache[key]?.let { return@runCatching it }
            // Drops older versions of this path so an edited file does not leave stale bitmaps in
            // the cache.
            bitmapCache.keys.filter { it.startsWith("$path:") }.forEach { bitmapCache.remove(it) }

            val source = Image.makeFromEncoded(Files.readAllBytes(file))
            val maxSide = maxOf(source.width, source.height)
            val scaled =
                if (maxSide <= MAX_BACKGROUND_SIDE_PX) {
                    source.toComposeImageBitmap()
                } else {
                    val scale = MAX_BACKGROUND_SIDE_PX.toFloat() / maxSide
                    // For example, a 10000x3 image has scale 0.192, giving a height of 0.576,
                    // which truncates to 0; coerceAtLeast raises it to 1.
                    val width = (source.width * scale).toInt().coerceAtLeast(1)
                    val height = (source.height * scale).toInt().coerceAtLeast(1)
                    val surface = Surface.makeRasterN32Premul(width, height)
                    val canvas = surface.canvas
                    canvas.scale(scale, scale)
                    canvas.drawImage(source, 0f, 0f)
                    surface.makeImageSnapshot().toComposeImageBitmap()
                }
            bitmapCache[key] = scaled
            // mutableMapOf keeps insertion order, so the first key is the oldest entry.
            if (bitmapCache.size > 4) {
                bitmapCache.keys.firstOrNull()?.let { bitmapCache.remove(it) }
            }
            scaled
        }.getOrNull()
    }
