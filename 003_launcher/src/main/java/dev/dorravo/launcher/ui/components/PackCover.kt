/*
 * Draws a pack cover tile. A clipped box is filled with a base color and an aurora wash built from
 * two accent colors. An optional Canvas draws two stepped mountain bands over it, and the caller's
 * content sits on top. The seed drives both the color pair and a 32-entry height profile from
 * terrainHeights, and each is cached per seed, so the same seed gives the same colors and skyline.
 * The canvas width is tiled into square cells, and each column reads the profile cyclically.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.ui.theme.HfGradients
import dev.dorravo.launcher.ui.theme.HfRadius
import dev.dorravo.launcher.ui.theme.hfAurora
import kotlin.ranges.coerceIn

/**
 * Pack cover: aurora wash + a deterministic pixel mountain range silhouette. The palette derives
 * from [seed] unless [colors] is given. The optional [content] is draped on top.
 */
@Composable
fun PackCover(
    seed: String,
    modifier: Modifier = Modifier,
    shape: Shape = HfRadius.card,
    alpha: Float = 1f,
    terrain: Boolean = true,
    /** Accent colors for the cover; derived from [seed] when null. */
    colors: Pair<Color, Color>? = null,
    /** Upper bound for one terrain pixel. */
    maxCellSize: Dp = 16.dp,
    content: @Composable BoxScope.() -> Unit = packCoverEmptyContent,
) {
    // An explicit color pair skips the seed-based lookup entirely; otherwise the derived pair is
    // recomputed only when the seed changes.
    val (c1, c2) = colors ?: remember(seed) { HfGradients.coverColors(seed) }
    // The profile depends only on the seed, so redraws and resizes reuse the same 32 heights.
    val heights = remember(seed) { terrainHeights(seed) }
    Box(
        modifier = modifier
            .clip(shape)
            .background(HfGradients.coverBase(c1))
            .hfAurora(c1, c2, alpha),
        contentAlignment = Alignment.TopStart,
    ) {
        // Clipping to the shape and matching the parent size keep the drawn terrain inside the
        // rounded card.
        if (terrain) Canvas(Modifier.matchParentSize()) {
            // Two solid mountain bands plus a thin highlight on each cell of the front band.
            val heightAwareCell = (size.height / 12f).coerceIn(6.dp.toPx(), maxCellSize.toPx())
            // The cell is about a twelfth of the height, clamped between 6dp and maxCellSize. At
            // density 1, a 120px-tall cover gives 10px cells.
            val cellSize = heightAwareCell
            // The extra column covers the leftover width. A 305px width with 10px cells gives 31
            // columns, reaching 310px.
            val n = (size.width / cellSize).toInt() + 1
            val lighter = Color.Black.copy(alpha = 0.20f)
            val darker = Color.Black.copy(alpha = 0.34f)
            val lighterRidge = Path().apply { moveTo(0f, size.height) }
            val darkerRidge = Path().apply { moveTo(0f, size.height) }
            for (i in 0 until n) {
                val x = i * cellSize
                // The back band reads the profile seven columns ahead and adds two cells, so it
                // stands taller and out of step with the front band.
                val wideFromSquare = size.height - (heights[(i + 7) % heights.size] + 2) * cellSize
                // The height counts cells up from the bottom edge. A height of 3 with 10px cells
                // on a 120px canvas puts this ridge at y = 90.
                val freeHeight = size.height - heights[i % heights.size] * cellSize
                lighterRidge.lineTo(x, wideFromSquare)
                lighterRidge.lineTo(x + cellSize, wideFromSquare)
                darkerRidge.lineTo(x, freeHeight)
                darkerRidge.lineTo(x + cellSize, freeHeight)
                // A strip 0.28 of a cell tall, tinted with the first accent color, sits just above
                // each front-band step.
                drawRect(
                    color = c1.copy(alpha = 0.20f),
                    topLeft = Offset(x, freeHeight - cellSize * 0.28f),
                    size = Size(cellSize, cellSize * 0.28f),
                )
            }
            // Close both bands down to the bottom edge on the right side.
            lighterRidge.lineTo(n * cellSize, size.height)
            lighterRidge.close()
            darkerRidge.lineTo(n * cellSize, size.height)
            darkerRidge.close()
            // The back band is painted first so the darker front band covers it where they
            // overlap.
            drawPath(lighterRidge, color = lighter)
            drawPath(darkerRidge, color = darker)
            // The shade rises from transparent at 45% of the height to 35% black at the bottom.
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.35f)),
                    startY = size.height * 0.45f,
                    endY = size.height,
                ),
            )
        }
        // The content is called after the Canvas, so it draws above the terrain.
        content()
    }
}

/** Deterministic, 32-column pixel terrain profile (1..4), derived from [seed]. */
private fun terrainHeights(seed: String): IntArray {
    val h = IntArray(32)
    // Masking treats the hash as an unsigned 32-bit value, so negative hashes still seed the
    // generator.
    var s = seed.hashCode().toLong() and 0xFFFFFFFFL
    var last = 2
    for (i in h.indices) {
        // This is a linear congruential step kept to 31 bits.
        s = (s * 1103515245L + 12345L) and 0x7FFFFFFFL
        // Bits above 16 modulo 3 give a step of -1, 0 or +1, so neighbouring columns differ by at
        // most one. A step up from 4 clamps back to 4.
        last = (last + ((s shr 16) % 3).toInt() - 1).coerceIn(1, 4)
        h[i] = last
    }
    return h
}
