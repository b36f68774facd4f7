package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.math.floor

/**
 * Zoom / pan geometry for the 64×64 skin raster.
 * Points are drawn at `offset + texel*cell`; this maps them back to texels.
 */
internal class EditorViewport {
    var cell by mutableFloatStateOf(0f)
    var offset by mutableStateOf(Offset.Zero)
    var size by mutableStateOf(IntSize.Zero)

    /** Centers the raster, scaled to 96% of the smaller side (whole pixels, at least 2). */
    fun fit() {
        if (size.width == 0 || size.height == 0) return
        val f = 64f
        cell = floor(minOf(size.width, size.height) / f * 0.96f)
            .coerceAtLeast(2f)
        offset = Offset(
            (size.width - cell * f) / 2f,
            (size.height - cell * f) / 2f,
        )
    }

    /** Zoom by [factor] keeping the point under [at] fixed. */
    fun zoomAround(at: Offset, factor: Float) {
        val next = (cell * factor).coerceIn(2f, 80f)
        val k = next / cell
        // Keeps (at - offset) / cell constant. With cell 10, offset 0, at 100 and factor 2, offset
        // becomes -100, and texel 10 stays under 100.
        offset = at - (at - offset) * k
        cell = next
    }

    /** Null when [p] is outside the 64×64 raster. */
    fun texelAt(p: Offset): Pair<Int, Int>? {
        // Cell is 0 until fit runs, so this check also avoids dividing by zero.
        if (cell <= 0f) return null
        // Uses floor rather than toInt so that points just left of or above the raster give -1,
        // not 0.
        val x = floor((p.x - offset.x) / cell).toInt()
        val y = floor((p.y - offset.y) / cell).toInt()
        return if (x in 0 until 64 && y in 0 until 64) {
            x to y
        } else {
            null
        }
    }
}
