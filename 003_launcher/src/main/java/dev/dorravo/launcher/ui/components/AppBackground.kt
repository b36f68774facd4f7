package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.wallpaper.WallpaperImporter
import dev.dorravo.launcher.config.BackgroundConfig
import dev.dorravo.launcher.config.BackgroundMode
import dev.dorravo.launcher.config.GradientPreset
import dev.dorravo.launcher.ui.background.rememberBackgroundImage
import dev.dorravo.launcher.ui.theme.HfColors
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * App-wide background. It is a Box that sits UNDER [content], not an overlay painted over it.
 *
 * Two modes:
 *  - GRADIENT: a preset's base colour, optional linear wash and radial glows, tunable by
 *              [BackgroundConfig.gradientIntensity].
 *  - IMAGE:    the chosen wallpaper, cropped to fill, with optional blur, dim and a
 *              saturation tint.
 */
@Composable
fun AppBackground(
    config: BackgroundConfig,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit = {},
) {
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Brush offsets and radii are in pixels, so the pixel constraints are used rather than dp.
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        // The glow radius scales with the longer side, so glows look the same in portrait and
        // landscape. On a 1080×2400 px area, AURORA's first blob (radiusFactor 0.62) gets a radius
        // of 2400 × 0.62 = 1488 px.
        val maxSide = w.coerceAtLeast(h)

        // Children of this Box paint in declaration order, so each later layer draws over the ones
        // before it.
        Box(Modifier.fillMaxSize()) {
            when (config.mode) {
                // gradientIntensity (clamped to 0.35–1.5) scales the glow opacity.
                BackgroundMode.GRADIENT -> {
                    // Keyed on the preset, so the theme object is rebuilt only when the preset
                    // changes, not on every recomposition.
                    val theme = remember(config.gradientPreset) { gradientTheme(config.gradientPreset) }
                    // k multiplies each blob's own alpha. With k = 1.5, AURORA's mint glow goes
                    // from 0.17 to 0.255 centre alpha; with k = 0.35 it drops to about 0.06.
                    val k = config.gradientIntensity.coerceIn(0.35f, 1.5f)
                    Box(Modifier.fillMaxSize().background(theme.base))
                    // Optional linear wash across the whole area.
                    theme.linear?.let { (c1, c2) ->
                        Box(
                            Modifier.fillMaxSize().background(
                                Brush.linearGradient(
                                    colors = listOf(c1, c2),
                                    start = Offset(0f, 0f),
                                    end = Offset(w, h),
                                ),
                            ),
                        )
                    }
                    // Blobs draw in list order, so a later glow sits on top where glows overlap.
                    theme.blobs.forEach { p ->
                        // Each glow is a radial fade to transparent; gradientIntensity scales the centre alpha.
                        Box(
                            Modifier.fillMaxSize().background(
                                Brush.radialGradient(
                                    colors = listOf(p.color.copy(alpha = p.alpha * k), Color.Transparent),
                                    center = Offset(w * p.x, h * p.y),
                                    radius = maxSide * p.radiusFactor,
                                ),
                            ),
                        )
                    }
                }

                BackgroundMode.IMAGE -> {
                    // Resolve the stored path once per change.
                    val resolved = remember(config.imagePath) { WallpaperImporter.resolvePath(config.imagePath) }
                    val raw = rememberBackgroundImage(resolved)

                    // A blur of 0 skips the blur modifier entirely instead of applying a zero
                    // radius.
                    val blurDp = config.imageBlurDp.coerceIn(0, 48).dp
                    val dim = config.imageDim.coerceIn(0.0f, 0.85f)
                    val saturation = config.imageSaturation.coerceIn(0.6f, 1.6f)

                    // When no bitmap is available, the Aurora base colour fills the area, and the
                    // dim and tint layers below are still drawn over it.
                    if (raw != null) {
                        Image(
                            bitmap = raw,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .then(if (blurDp > 0.dp) Modifier.blur(blurDp) else Modifier),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // No image available: fall back to the Aurora base colour.
                        Box(Modifier.fillMaxSize().background(gradientTheme(GradientPreset.AURORA).base))
                    }
                    // Dim comes after the image and before the tint. Its 0.85 cap keeps the
                    // picture from going fully black.
                    if (dim > 0f) {
                        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = dim)))
                    }
                    // Saturation 1.6 gives a white veil at alpha (0.6 × 0.25) = 0.15. Saturation
                    // 0.6 gives a gray veil at alpha (0.4 × 0.35) = 0.14. Exactly 1.0 adds no
                    // layer.
                    if (saturation != 1.0f) {
                        // Poor-man's saturation shift without a per-pixel effect.
                        val tint = if (saturation > 1f) Color.White.copy(alpha = ((saturation - 1f) * 0.25f).coerceIn(0f, 0.25f))
                        else Color.Gray.copy(alpha = ((1f - saturation) * 0.35f).coerceIn(0f, 0.35f))
                        Box(Modifier.fillMaxSize().background(tint))
                    }
                }
            }
        }

        // Content lives above the background layer.
        Box(Modifier.fillMaxSize()) { content() }
    }
}

/**
 * Shorthand for [AppBackground] with a default [BackgroundConfig]:
 * `HfBackground(config) { screenContent }`.
 */
@Composable
fun HfBackground(
    config: BackgroundConfig = BackgroundConfig(),
    content: @Composable BoxScope.() -> Unit,
) {
    // No modifier is passed, so the background always fills the maximum size available.
    AppBackground(config = config, content = content)
}

// ───────────────────────── Built-in themes ─────────────────────────

private data class GradientTheme(
    val base: Color,
    /** Optional broad linear wash drawn over the base before the radial glows. */
    val linear: Pair<Color, Color>? = null,
    val blobs: List<GradientStop>,
)

/** A soft radial colour blob. [x]/[y] are fractional centre; [radiusFactor] scales relative to max(w,h). */
private data class GradientStop(
    val color: Color,
    val x: Float,
    val y: Float,
    val radiusFactor: Float,
    val alpha: Float,
)

/**
 * The preset gradients: a base colour, a linear wash and three radial glows each.
 */
private fun gradientTheme(preset: GradientPreset): GradientTheme = when (preset) {
    /**
     * GradientStop arguments are colour, x, y, radiusFactor and alpha. Alpha is the value before
     * gradientIntensity scaling.
     */
    GradientPreset.AURORA -> GradientTheme(
        base = Color(0xFF05070C),
        linear = Color(0xFF070C14) to Color(0xFF0E0A1C),
        blobs = listOf(
            GradientStop(HfColors.mint, 0.10f, 0.02f, 0.62f, 0.17f),
            GradientStop(HfColors.auroraTeal, 0.86f, 0.10f, 0.40f, 0.08f),
            GradientStop(HfColors.violet, 0.78f, 0.96f, 0.55f, 0.16f),
        ),
    )

    GradientPreset.OCEAN -> GradientTheme(
        base = Color(0xFF040A10),
        linear = Color(0xFF061820) to Color(0xFF0A1428),
        blobs = listOf(
            GradientStop(Color(0xFF22D3EE), 0.15f, 0.12f, 0.58f, 0.18f),
            GradientStop(Color(0xFF0284C7), 0.82f, 0.20f, 0.44f, 0.14f),
            GradientStop(Color(0xFF6366F1), 0.50f, 0.88f, 0.38f, 0.10f),
        ),
    )

    GradientPreset.SUNSET -> GradientTheme(
        base = Color(0xFF0E060C),
        linear = Color(0xFF1A0A24) to Color(0xFF241008),
        blobs = listOf(
            GradientStop(Color(0xFFF97316), 0.12f, 0.15f, 0.54f, 0.16f),
            GradientStop(Color(0xFFEC4899), 0.78f, 0.18f, 0.46f, 0.13f),
            GradientStop(Color(0xFFFB7185), 0.45f, 0.90f, 0.40f, 0.09f),
        ),
    )

    GradientPreset.MIDNIGHT -> GradientTheme(
        base = Color(0xFF030508),
        linear = Color(0xFF0A1018) to Color(0xFF020408),
        blobs = listOf(
            GradientStop(Color(0xFF64748B), 0.20f, 0.10f, 0.50f, 0.10f),
            GradientStop(Color(0xFF475569), 0.85f, 0.25f, 0.36f, 0.08f),
            GradientStop(Color(0xFF312E81), 0.55f, 0.85f, 0.34f, 0.09f),
        ),
    )
}
