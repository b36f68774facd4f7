/*
 * Draws a skin's face as one square tile, using nearest-neighbour scaling to keep the pixels
 * sharp.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import dev.dorravo.launcher.ui.state.DecodedSkin
import kotlin.math.min

/** The player's face (head skin + hat overlay) as a small static tile. */
@Composable
fun PlayerHead(skin: DecodedSkin, modifier: Modifier = Modifier) = Canvas(modifier) {
    // The skin is scaled to its width in 64-wide units, so a 128-pixel skin gives u = 2.
    val u = skin.width / 64
    val s = min(size.width, size.height).toInt()
    // The largest centered square is used, so a wide canvas gets equal side margins.
    val dstOff = IntOffset(((size.width - s) / 2f).toInt(), ((size.height - s) / 2f).toInt())
    // The face region is drawn first and the hat overlay second, so the hat lands on top.
    listOf(IntOffset(8 * u, 8 * u), IntOffset(40 * u, 8 * u)).forEach { src ->
        drawImage(skin.bitmap, srcOffset = src, srcSize = IntSize(8 * u, 8 * u),
            dstOffset = dstOff, dstSize = IntSize(s, s), filterQuality = FilterQuality.None)
    }
}
