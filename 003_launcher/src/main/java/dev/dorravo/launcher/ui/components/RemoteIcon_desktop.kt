/*
 * Shows a remote icon inside a themed box, with a vector fallback while it loads, when the URL is
 * null or blank, or when loading fails. Decoded bitmaps are kept in one shared, access-ordered map
 * of at most 48 entries, used by every RemoteIcon. The lookup order is the memory map, then the
 * bytes from IconCache.peekCached, then IconCache.loadIcon on the IO dispatcher. Each successful
 * decode is scaled down so its longer side is at most 64 px, then stored in the map.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.storage.IconCache
import dev.dorravo.launcher.ui.theme.HfColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Collections

private const val MAX_MEMORY_ICONS = 48

/** Decode edilmiş ikonlar için erişim sıralı LRU bellek cache'i. */
private val memoryCache = Collections.synchronizedMap(object : LinkedHashMap<String, ImageBitmap>(
    MAX_MEMORY_ICONS, 0.75f, true
) {
    // Runs after each insert. Because the map is access-ordered, adding a 49th entry drops the one
    // read least recently.
    override fun removeEldestEntry(eldest: Map.Entry<String, ImageBitmap>?): Boolean {
        return size > MAX_MEMORY_ICONS
    }
})

private const val ICON_DECODE_MAX_PX = 64

/** Baytları decode eder; uzun kenar [ICON_DECODE_MAX_PX]'i aşarsa küçültür. Hata olursa null döner. */
private fun decodeIconBitmap(bytes: ByteArray): ImageBitmap? = runCatching {
    val image = org.jetbrains.skia.Image.makeFromEncoded(bytes)
    val maxSide = maxOf(image.width, image.height)
    if (maxSide <= ICON_DECODE_MAX_PX) {
        image.toComposeImageBitmap()
    } else {
        // Example: a 256x128 image gives a scale of 0.25 and is drawn onto a 64x32 surface. For a
        // 1000x5 image the height would round down to 0, so coerceAtLeast(1) keeps it at 1.
        val scale = ICON_DECODE_MAX_PX.toFloat() / maxSide
        val w = (image.width * scale).toInt().coerceAtLeast(1)
        val h = (image.height * scale).toInt().coerceAtLeast(1)
        val surface = org.jetbrains.skia.Surface.makeRasterN32Premul(w, h)
        surface.canvas.drawImageRect(
            image,
            org.jetbrains.skia.Rect.makeWH(image.width.toFloat(), image.height.toFloat()),
            org.jetbrains.skia.Rect.makeWH(w.toFloat(), h.toFloat()),
        )
        surface.makeImageSnapshot().toComposeImageBitmap()
    }
}.getOrNull()

/**
 * URL varsa indirilir; hata veya boşsa [fallback] gösterilir.
 */
@Composable
fun RemoteIcon(
    url: String?,
    fallback: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    // Keyed on url, so a new URL resets the state. Seeding it from the map lets a cached bitmap
    // show on the first frame without waiting for the effect.
    val bitmap = remember(url) { mutableStateOf(url?.let { memoryCache[it] }) }

    // Restarts on every url change and cancels the load still running for the old URL.
    LaunchedEffect(url) {
        // Clears the state for blank URLs too, because the seed above only guards against null.
        if (url.isNullOrBlank()) {
            bitmap.value = null
            return@LaunchedEffect
        }
        memoryCache[url]?.let {
            bitmap.value = it
            return@LaunchedEffect
        }
        // Önce hazır baytlar denenir; olmazsa IO üzerinde indirilip decode edilir.
        IconCache.peekCached(url)?.let { bytes ->
            decodeIconBitmap(bytes)?.let {
                memoryCache[url] = it
                bitmap.value = it
                return@LaunchedEffect
            }
        }
        // An exception while loading or decoding gives null, so the fallback stays visible.
        bitmap.value = withContext(Dispatchers.IO) {
            runCatching {
                IconCache.loadIcon(url)?.let { bytes ->
                    decodeIconBitmap(bytes)?.also { memoryCache[url] = it }
                }
            }.getOrNull()
        }
    }

    Box(
        modifier = modifier.background(HfColors.bgElevated),
        contentAlignment = Alignment.Center,
    ) {
        val img = bitmap.value
        if (img != null) {
            Image(
                bitmap = img,
                contentDescription = contentDescription,
                modifier = Modifier.matchParentSize(),
            )
        } else {
            // The fallback is drawn centered at a fixed 16 dp, while a bitmap fills the whole box.
            Icon(
                fallback,
                contentDescription = contentDescription,
                tint = HfColors.muted,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}
