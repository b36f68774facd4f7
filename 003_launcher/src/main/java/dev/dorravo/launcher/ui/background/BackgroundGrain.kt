/*
 * Draws two full-size decorative background layers: grain and vignette. The grain builds one
 * 256-pixel square bitmap of faint white dots from a seeded random sequence, caches it, and stamps
 * it in a grid across the canvas. The vignette fills the measured area with a radial gradient from
 * transparent to translucent black. Each strength scales opacity, with clamps capping it.
 */
package dev.dorravo.launcher.ui.background

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.random.Random
import kotlin.ranges.coerceIn

/**
 * Grain overlay that tiles a cached noise bitmap across the available area.
 */
@Composable
fun BackgroundGrainOverlay(
    modifier: Modifier = Modifier,
    strength: Float = 1f
) {
    // The tile is rebuilt only when strength changes, so recomposition with the same strength
    // reuses the cached bitmap.
    val tile = remember(strength) { buildGrainTile(strength) }
    Canvas(modifier.fillMaxSize()) {
        // Whole tiles plus two, so the partial tile at each edge is covered; a width of 1080
        // pixels gives 4 + 2 = 6 columns, reaching 1536 pixels.
        val tilesX = (size.width / GRAIN_TILE_SIZE).toInt() + 2
        val tilesY = (size.height / GRAIN_TILE_SIZE).toInt() + 2
        for (ty in 0 until tilesY) {
            for (tx in 0 until tilesX) {
                drawImage(
                    image = tile,
                    srcOffset = IntOffset.Zero,
                    srcSize = IntSize(GRAIN_TILE_SIZE, GRAIN_TILE_SIZE),
                    dstOffset = IntOffset(tx * GRAIN_TILE_SIZE, ty * GRAIN_TILE_SIZE),
                    dstSize = IntSize(GRAIN_TILE_SIZE, GRAIN_TILE_SIZE)
                )
            }
        }
    }
}

private const val GRAIN_TILE_SIZE = 256
private const val GRAIN_SPECK_COUNT = 700

private fun buildGrainTile(strength: Float): ImageBitmap {
    val specks = ArrayList<GrainSpeck>(GRAIN_SPECK_COUNT)
    // Fixed seed so the grain pattern is the same on every build of the tile
    val rng = Random(1906663149)
    repeat(GRAIN_SPECK_COUNT) {
        // Positions are fractions of the tile, scaled to pixels when drawn.
        val x = rng.nextFloat()
        val y = rng.nextFloat()
        val roll = rng.nextFloat()
        // Unscaled opacity runs from 0.015 to 0.125; at strength 1 a roll of 0.5 gives 0.07.
        val alpha = (0.015f + roll * 0.11f) * strength
        // Radius in pixels, between 0.35 and 1.45.
        val radius = 0.35f + rng.nextFloat() * 1.1f
        specks += GrainSpeck(x, y, alpha, radius)
    }
    val bitmap = ImageBitmap(GRAIN_TILE_SIZE, GRAIN_TILE_SIZE)
    val canvas = Canvas(bitmap)
    specks.forEach { speck ->
        canvas.drawCircle(
            center = Offset(speck.x * GRAIN_TILE_SIZE, speck.y * GRAIN_TILE_SIZE),
            radius = speck.radius,
            paint = Paint().apply {
                // The 0.14 cap only takes effect once strength exceeds 1.12, since the largest
                // unscaled alpha is 0.125; a negative strength clamps to 0.
                color = Color.White.copy(alpha = speck.alpha.coerceIn(0f, 0.14f))
            }
        )
    }
    return bitmap
}

/**
 * Subtle edge darkening.
 */
@Composable
fun BackgroundVignetteOverlay(
    modifier: Modifier = Modifier,
    strength: Float = 0.42f
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        // On a 1080 by 2400 area, the gradient is centred at (540, 1104), a little above the
        // middle, with radius 1872.
        val width = constraints.maxWidth.toFloat()
        val height = constraints.maxHeight.toFloat()
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = strength.coerceIn(0f, 0.75f))
                        ),
                        center = Offset(width * 0.5f, height * 0.46f),
                        radius = maxOf(width, height) * 0.78f
                    )
                )
        )
    }
}
