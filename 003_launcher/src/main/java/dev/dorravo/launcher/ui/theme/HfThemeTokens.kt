/*
 * Defines the colors that differ between theme modes and exposes them to composables through
 * LocalHfTheme. Factories in the companion fill the required colors and override defaults where a
 * mode needs it, with chromeSurfaceFor applying transparent chrome. HfTheme picks a factory and
 * provides the result, and the hf* accessors read the nearest provided value.
 */
package dev.dorravo.launcher.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp

/**
 * Seven colors are required per mode. surface2, surface3 and borderStrong default to HfColors, and
 * the fill and gradient fields default to Color.Unspecified, which none of the factories here
 * override.
 */
data class HfThemeTokens(
    val muted: Color,
    val border: Color,
    val card: Color,
    val cardHover: Color,
    val bgElevated: Color,
    val fieldBg: Color,
    val chromeSurface: Color,
    val surface2: Color = HfColors.surface2,
    val surface3: Color = HfColors.surface3,
    val borderStrong: Color = HfColors.hairlineStrong,
    // Заливки хрома и градиенты карточек/плиток в режиме liquid glass + high contrast.
    val chromeFill: Color = Color.Unspecified,
    val chromeStrongFill: Color = Color.Unspecified,
    val chromeFocusFill: Color = Color.Unspecified,
    val cardGradientStart: Color = Color.Unspecified,
    val cardGradientEnd: Color = Color.Unspecified,
    val tileGradientStart: Color = Color.Unspecified,
    val tileGradientEnd: Color = Color.Unspecified,
) {
    companion object {
        /**
         * Uses the HfColors palette and keeps the three defaulted surfaces; fieldBg reuses
         * surface3.
         */
        fun standard(transparentChrome: Boolean = false) = HfThemeTokens(
            muted = HfColors.muted,
            border = HfColors.border,
            card = HfColors.card,
            cardHover = HfColors.cardHover,
            bgElevated = HfColors.bgElevated,
            fieldBg = HfColors.surface3,
            chromeSurface = chromeSurfaceFor(HfColors.bgElevated, transparentChrome),
        )

        /**
         * chromeSurface starts from the same color as bgElevated, so opaque chrome matches the
         * elevated background.
         */
        fun highContrast(transparentChrome: Boolean = false) = HfThemeTokens(
            muted = Color(0xFFD1D9E6),
            border = Color(0x55FFFFFF),
            card = Color(0xFF1A212D),
            cardHover = Color(0xFF263040),
            bgElevated = Color(0xFF111723),
            fieldBg = Color(0xFF0B0F16),
            chromeSurface = chromeSurfaceFor(Color(0xFF111723), transparentChrome),
            surface2 = Color(0xFF222B39),
            surface3 = Color(0xFF080B11),
            borderStrong = Color(0x80FFFFFF),
        )

        /**
         * Takes no transparentChrome flag; card, bgElevated and chromeSurface are
         * Color.Transparent.
         */
        fun liquidGlass() = HfThemeTokens(
            muted = Color(0xFFADB9CA),
            border = Color(0x24FFFFFF),
            card = Color.Transparent,
            cardHover = Color(0x14FFFFFF),
            bgElevated = Color.Transparent,
            fieldBg = Color(0x28000000),
            chromeSurface = Color.Transparent,
            surface2 = Color(0x1AFFFFFF),
            surface3 = Color(0x40000000),
            borderStrong = Color(0x38FFFFFF),
        )

        /**
         * Replaces the alpha rather than multiplying it, so any base, opaque or already
         * translucent, ends at exactly 0.65.
         */
        fun chromeSurfaceFor(base: Color, transparentChrome: Boolean): Color =
            if (transparentChrome) base.copy(alpha = 0.65f) else base
    }
}

/**
 * Defaults to standard tokens with opaque chrome, so the accessors still return colors outside
 * HfTheme.
 */
val LocalHfTheme: ProvidableCompositionLocal<HfThemeTokens> =
    staticCompositionLocalOf { HfThemeTokens.standard() }

/**
 * Each accessor only reads one field of the current tokens.
 */
@Composable @ReadOnlyComposable
fun hfMuted(): Color = LocalHfTheme.current.muted

@Composable @ReadOnlyComposable
fun hfBorder(): Color = LocalHfTheme.current.border

@Composable @ReadOnlyComposable
fun hfCard(): Color = LocalHfTheme.current.card

@Composable @ReadOnlyComposable
fun hfCardHover(): Color = LocalHfTheme.current.cardHover

/** Лёгкая прозрачность «плавающих» панелей. */
const val HF_CHROME_SURFACE_ALPHA = 0.65f

/**
 * The value already has any chrome transparency applied by chromeSurfaceFor.
 */
@Composable @ReadOnlyComposable
fun hfChromeSurface(): Color = LocalHfTheme.current.chromeSurface

@Composable @ReadOnlyComposable
fun hfBgElevated(): Color = LocalHfTheme.current.bgElevated

@Composable @ReadOnlyComposable
fun hfFieldBg(): Color = LocalHfTheme.current.fieldBg

@Composable @ReadOnlyComposable
fun hfSurface2(): Color = LocalHfTheme.current.surface2

@Composable @ReadOnlyComposable
fun hfSurface3(): Color = LocalHfTheme.current.surface3

@Composable @ReadOnlyComposable
fun hfBorderStrong(): Color = LocalHfTheme.current.borderStrong

/**
 * Ширина sidebar:
 * 64.dp при шкале 1; шкала ограничена 0.85–1.45, результат — 60–84 dp.
 */
fun sidebarWidthForScale(contentFontScale: Float): Dp =
    (64.dp * contentFontScale.coerceIn(0.85f, 1.45f)).coerceIn(60.dp, 84.dp)
