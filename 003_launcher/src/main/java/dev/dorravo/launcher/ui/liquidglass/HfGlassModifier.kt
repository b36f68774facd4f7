/*
 * Builds a Compose modifier that draws a frosted, refracting glass panel over a shared backdrop,
 * tuned per HfGlassVariant. Values from LocalLiquidGlassConfig are clamped first. They then feed
 * remembered lambdas for the effect chain, highlight, shadows and tinted fill, which all go to
 * drawBackdrop in one call. Per-variant numbers come partly from HfLiquidGlassStyle and partly
 * from literals here. When liquid-glass mode is off, the receiver is returned unchanged and no
 * glass drawing is added.
 */
package dev.dorravo.launcher.ui.liquidglass

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.kashif_e.backdrop.Backdrop
import com.kashif_e.backdrop.BackdropEffectScope
import com.kashif_e.backdrop.drawBackdrop
import com.kashif_e.backdrop.effects.blur
import com.kashif_e.backdrop.effects.colorControls
import com.kashif_e.backdrop.effects.lens
import com.kashif_e.backdrop.effects.opacity
import com.kashif_e.backdrop.highlight.Highlight
import com.kashif_e.backdrop.shadow.InnerShadow
import com.kashif_e.backdrop.shadow.Shadow

import dev.dorravo.launcher.ui.theme.LocalLiquidGlassConfig
import dev.dorravo.launcher.ui.theme.isLiquidGlassMode
import dev.dorravo.launcher.ui.theme.requireLayerBackdrop

/** Refractive glass surface; returns the modifier unchanged when liquid-glass mode is off. */
@Composable
fun Modifier.hfGlassSurface(
    backdrop: Backdrop = requireLayerBackdrop(),
    shape: Shape,
    variant: HfGlassVariant,
): Modifier {
    if (!isLiquidGlassMode()) return this
    val config = LocalLiquidGlassConfig.current
    // Clamping bounds the user settings. For example, blur 2.0 becomes 1.55 and opacity 0.5
    // becomes 0.78, so surface opacity stays at or above 0.75 for every variant.
    val glassBlur = config.blur.coerceIn(0.35f, 1.55f)
    val glassRefraction = config.refraction.coerceIn(0f, 1.6f)
    val glassOpacity = config.opacity.coerceIn(0.78f, 1f)
    val glassHighlight = config.highlight.coerceIn(0f, 0.55f)
    val glassTint = config.tint.coerceIn(0f, 1f)
    val density = LocalDensity.current
    // Wraps the shape in a lambda remembered per shape, so drawBackdrop gets the same provider
    // instance until the shape changes.
    val shapeProvider = remember(shape) { { shape } }
    // Keyed on every value this block reads, so a config or density change rebuilds the effect
    // chain; glassHighlight and glassTint are left out because only the other lambdas read them.
    val effects: BackdropEffectScope.() -> Unit = remember(variant, density, glassBlur, glassRefraction, glassOpacity) {
        {
            // Negative brightness darkens the backdrop slightly; Field and Chip darken most, at
            // -0.08.
            val dim = when (variant) {
                HfGlassVariant.Chrome -> -0.06f
                HfGlassVariant.Field, HfGlassVariant.Chip -> -0.08f
                else -> -0.04f
            }
            val sat = when (variant) {
                HfGlassVariant.Chip, HfGlassVariant.ChipSelected -> 1.05f
                else -> 1.08f
            }
            colorControls(brightness = dim, contrast = 1.06f, saturation = sat)
            // The base radius is multiplied by the blur factor, e.g. Card 28dp × 1.0 = 28dp, or
            // 28dp × 1.55 ≈ 43.4dp at the cap, then converted to pixels with the current density.
            val blurDp = when (variant) {
                HfGlassVariant.Chrome -> HfLiquidGlassStyle.chromeBlur
                HfGlassVariant.Card, HfGlassVariant.Sidebar -> HfLiquidGlassStyle.cardBlur
                HfGlassVariant.Menu -> 18.dp
                else -> HfLiquidGlassStyle.fieldBlur
            }.times(glassBlur)
            blur(with(density) { blurDp.toPx() })
            // This when, like those for refractDp and surface, lists every variant with no else,
            // so a new HfGlassVariant fails to compile here until it gets values. Both lens sizes
            // scale with refraction and collapse to 0dp at refraction 0.
            val heightDp = when (variant) {
                HfGlassVariant.Chrome -> 14.dp
                HfGlassVariant.Field, HfGlassVariant.Chip -> 8.dp
                HfGlassVariant.ChipSelected -> 12.dp
                HfGlassVariant.Card, HfGlassVariant.Sidebar -> 18.dp
                HfGlassVariant.Menu -> 10.dp
            }.times(glassRefraction)
            val refractDp = when (variant) {
                HfGlassVariant.Chrome -> 26.dp
                HfGlassVariant.Field, HfGlassVariant.Chip -> 12.dp
                HfGlassVariant.ChipSelected -> 16.dp
                HfGlassVariant.Card, HfGlassVariant.Sidebar -> 32.dp
                HfGlassVariant.Menu -> 20.dp
            }.times(glassRefraction)
            // The depth effect is off for Field and Chip, and for any variant once refraction is
            // 0.08 or below.
            lens(
                heightPx = with(density) { heightDp.toPx() },
                refractionHeightPx = with(density) { refractDp.toPx() },
                depthEffectEnabled = glassRefraction > 0.08f &&
                    variant != HfGlassVariant.Field && variant != HfGlassVariant.Chip,
            )
            opacity(
                when (variant) {
                    // Field and Chip are made slightly more transparent: 0.78 × 0.96 = 0.7488,
                    // which is clamped up to 0.75.
                    HfGlassVariant.Field, HfGlassVariant.Chip -> (glassOpacity * 0.96f).coerceIn(0.75f, 1f)
                    else -> glassOpacity
                },
            )
        }
    }
    // Field and chip highlights use 74% of the configured strength, e.g. 0.5 gives alpha 0.37.
    val highlight = remember(variant, glassHighlight) {
        {
            when (variant) {
                HfGlassVariant.Field, HfGlassVariant.Chip, HfGlassVariant.ChipSelected ->
                    Highlight.default.copy(alpha = glassHighlight * 0.74f)
                else -> Highlight.default.copy(alpha = glassHighlight)
            }
        }
    }
    // The drop shadow depends only on the variant; Card gets the widest radius, at 16dp.
    val shadow = remember(variant) {
        {
            Shadow(
                radius = when (variant) {
                    HfGlassVariant.Chrome, HfGlassVariant.Sidebar -> 12.dp
                    HfGlassVariant.Card -> 16.dp
                    else -> 6.dp
                },
                color = Color.Black.copy(alpha = 0.35f),
            )
        }
    }
    // Has no keys because the inner shadow is the same for every variant and config.
    val innerShadow = remember {
        {
            InnerShadow(
                radius = 1.5.dp,
                alpha = 0.25f,
            )
        }
    }
    val onDrawSurface: DrawScope.() -> Unit = remember(variant, glassTint) {
        {
            val surface = when (variant) {
                HfGlassVariant.Chrome -> HfLiquidGlassStyle.chromeSurface
                HfGlassVariant.Field -> HfLiquidGlassStyle.fieldSurface
                HfGlassVariant.Chip -> HfLiquidGlassStyle.chipSurface
                HfGlassVariant.ChipSelected -> HfLiquidGlassStyle.chipSelectedSurface
                HfGlassVariant.Card, HfGlassVariant.Sidebar, HfGlassVariant.Menu -> HfLiquidGlassStyle.panelSurface
            }
            // Chip fills keep their own alpha. Other fills scale theirs by tint, so tint 0 draws
            // an invisible rect while blur and lens still apply.
            val surfaceTint = when (variant) {
                HfGlassVariant.Chip, HfGlassVariant.ChipSelected -> surface
                else -> surface.copy(alpha = surface.alpha * glassTint)
            }
            drawRect(surfaceTint)
        }
    }

    return drawBackdrop(
        backdrop = backdrop,
        shape = shapeProvider,
        effects = effects,
        highlight = highlight,
        shadow = shadow,
        innerShadow = innerShadow,
        onDrawSurface = onDrawSurface,
    )
}
