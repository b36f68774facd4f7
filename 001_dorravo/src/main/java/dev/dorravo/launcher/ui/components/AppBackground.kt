/*
 * Draws a full-screen background from a BackgroundConfig, either as a preset gradient or as a
 * wallpaper image, and then places the caller's content above it. The available size from
 * BoxWithConstraints is read in pixels and sets the gradient positions and radii. Every background
 * layer is stacked inside one inner Box, which is recorded into the LayerBackdrop when one is
 * passed. The content sits in a sibling Box drawn after it, so the content is not part of that
 * recorded layer. Preset colours and blob layouts live in private data built by gradientTheme, and
 * HfBackground forwards only a config and content.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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

import com.kashif_e.backdrop.backdrops.LayerBackdrop
import com.kashif_e.backdrop.backdrops.layerBackdrop

import dev.dorravo.launcher.wallpaper.Wallpapers
import dev.dorravo.launcher.config.BackgroundConfig
import dev.dorravo.launcher.config.BackgroundMode
import dev.dorravo.launcher.config.GradientPreset
import dev.dorravo.launcher.ui.background.BackgroundGrainOverlay
import dev.dorravo.launcher.ui.background.BackgroundVignetteOverlay
import dev.dorravo.launcher.ui.background.rememberBackgroundImage
import dev.dorravo.launcher.ui.theme.HfColors

/**
 * Application background that respects [BackgroundConfig].
 *
 * Render order (back → front):
 * 1. Base color or wallpaper image (recorded into [backdrop] when one is given)
 * 2. Decorative gradient layers / image treatment
 * 3. Optional noise/vignette in light mode
 * 4. [content] — text and interactive surfaces on top
 */
@Composable
fun AppBackground(
    config: BackgroundConfig,
    modifier: Modifier = Modifier,
    backdrop: LayerBackdrop? = null,
    isLight: Boolean = false,
    content: @Composable BoxScope.() -> Unit = appBackgroundEmptyContent,
) {
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // These are pixel values, because Offset and radius below are in pixels. For example, a
        // 1080×2400 screen gives a maxDim of 2400, which scales every blob radius.
        val width = constraints.maxWidth.toFloat()
        val height = constraints.maxHeight.toFloat()
        val maxDim = maxOf(width, height)

        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(if (backdrop != null) Modifier.layerBackdrop(backdrop) else Modifier),
        ) {
            when (config.mode) {
                BackgroundMode.GRADIENT -> {
                    // The theme is keyed on the preset, so the lists are rebuilt only when the
                    // preset changes, not on every recomposition.
                    val theme = remember(config.gradientPreset) { gradientTheme(config.gradientPreset) }
                    // Intensity is clamped to 0.35–1.5, and light mode multiplies it by 1.45. The
                    // largest factor is 1.5 × 1.45 = 2.175, so the highest preset alpha of 0.18
                    // becomes about 0.39, which stays below 1.
                    val intensity = config.gradientIntensity.coerceIn(0.35f, 1.5f)
                    val blobIntensity = if (isLight) intensity * 1.45f else intensity

                    // A solid base fill is drawn first, so the translucent linear and blob layers
                    // always have an opaque colour under them.
                    Box(modifier = Modifier.fillMaxSize().background(theme.base))

                    if (theme.linear != null) {
                        // The linear gradient runs diagonally from the top-left corner to the
                        // bottom-right corner in pixels. In light mode the bottom colour drops to
                        // 0.85 alpha, which lets the base show through.
                        val (top, bottom) = theme.linear
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(
                                    Brush.linearGradient(
                                        colors = listOf(top, if (isLight) bottom.copy(alpha = 0.85f) else bottom),
                                        start = Offset(0f, 0f),
                                        end = Offset(width, height),
                                    ),
                                ),
                        )
                    }

                    // Each blob is a full-size radial gradient that fades from its colour to
                    // transparent. Its centre is a fraction of the width and height, and its
                    // radius is a fraction of maxDim. For example, AURORA mint on a 1080×2400
                    // screen at intensity 1 is centred at (108, 48), has a radius of 1488 and an
                    // alpha of 0.17.
                    theme.blobs.forEach { blob ->
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(
                                    Brush.radialGradient(
                                        colors = listOf(
                                            blob.color.copy(alpha = blob.alpha * blobIntensity),
                                            Color.Transparent,
                                        ),
                                        center = Offset(
                                            width * blob.x,
                                            height * blob.y,
                                        ),
                                        radius = maxDim * blob.radiusFactor,
                                    ),
                                ),
                        )
                    }

                    // Grain and vignette are added after the blobs, so in light mode they sit on
                    // top of the whole gradient.
                    if (isLight) {
                        BackgroundGrainOverlay(strength = 0.35f)
                        BackgroundVignetteOverlay(strength = 0.22f)
                    }
                }
                BackgroundMode.IMAGE -> {
                    // The resolved path is remembered per imagePath, and whatever it returns is
                    // handed to rememberBackgroundImage.
                    val resolved = remember(config.imagePath) {
                        Wallpapers.existingFilePath(config.imagePath)
                    }
                    val image = rememberBackgroundImage(resolved)
                    // Blur is clamped to 0–48 dp, and a value of 0 skips the blur modifier
                    // entirely.
                    val blurDp = config.imageBlurDp.coerceIn(0, 48).dp
                    // Dim is capped at 0.85, so a black overlay never fully hides the image, and a
                    // value of 0 adds no dim layer.
                    val dimAlpha = config.imageDim.coerceIn(0f, 0.85f)
                    val saturation = config.imageSaturation.coerceIn(0.6f, 1.6f)

                    // When there is no image, the AURORA base colour fills the screen instead, and
                    // the dim, tint and overlays below still apply.
                    if (image != null) {
                        Image(
                            bitmap = image,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .then(if (blurDp > 0.dp) Modifier.blur(blurDp) else Modifier),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Box(modifier = Modifier.fillMaxSize().background(gradientTheme(GradientPreset.AURORA).base))
                    }

                    if (dimAlpha > 0f) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color.Black.copy(alpha = dimAlpha)),
                        )
                    }

                    // Lightweight saturation tweak (no GPU composite layers).
                    if (saturation != 1f) {
                        // Saturation is clamped to 0.6–1.6, so the tint caps are never reached. A
                        // value of 1.6 gives a white wash at 0.15 alpha, and 0.6 gives a gray wash
                        // at 0.14. The tint is drawn after the dim layer.
                        val tint = when {
                            saturation > 1f ->
                                Color.White.copy(alpha = ((saturation - 1f) * 0.25f).coerceIn(0f, 0.25f))
                            else ->
                                Color.Gray.copy(alpha = ((1f - saturation) * 0.35f).coerceIn(0f, 0.35f))
                        }
                        Box(modifier = Modifier.fillMaxSize().background(tint))
                    }

                    // Light mode uses stronger grain and vignette here (0.55 and 0.28) than in
                    // gradient mode (0.35 and 0.22).
                    if (isLight) {
                        BackgroundGrainOverlay(strength = 0.55f)
                        BackgroundVignetteOverlay(strength = 0.28f)
                    }
                }
            }
        }

        // The content box comes after the background box within the same parent, so it draws above
        // every background layer.
        Box(modifier = Modifier.fillMaxSize()) {
            content()
        }
    }
}

/* ------------------------------------------------------------------ */
/*  Gradient presets                                                   */
/* ------------------------------------------------------------------ */

private data class GradientStop(
    val color: Color,
    val x: Float,
    val y: Float,
    val radiusFactor: Float,
    val alpha: Float,
)

/**
 * Every preset sets linear, so the null default only matters to a theme built without it.
 */
private data class GradientTheme(
    val base: Color,
    val linear: Pair<Color, Color>? = null,
    val blobs: List<GradientStop>,
)

/**
 * In each GradientStop the fields are colour, x and y as fractions of the size, radiusFactor as a
 * fraction of the larger dimension, and alpha before intensity scaling. There are three blobs per
 * preset.
 */
private fun gradientTheme(preset: GradientPreset): GradientTheme = when (preset) {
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

/**
 * Shorthand for [AppBackground] with only a config and content.
 */
@Composable
fun HfBackground(
    config: BackgroundConfig = BackgroundConfig(),
    content: @Composable BoxScope.() -> Unit,
) {
    // The backdrop stays null and isLight stays false, so this path never records a backdrop or
    // adds grain and vignette.
    AppBackground(config = config, content = content)
}
