/*
 * Defines the set of colour tokens the UI reads for its surfaces, borders and muted text, plus
 * three preset palettes. standard takes most values from HfColors. highContrast sets every field
 * to fixed colours. liquidGlass makes the card, elevated and chrome surfaces fully transparent.
 * chromeSurfaceFor lets the first two presets fade the chrome surface on request.
 */
package dev.dorravo.launcher.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The last three fields default to HfColors values, so a preset that leaves them out, like
 * standard, shares them with the base palette.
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
) {
    companion object {
        /**
         * fieldBg reuses HfColors.surface3, so in this preset the field background and surface3
         * are the same colour.
         */
        fun standard(transparentChrome: Boolean = false): HfThemeTokens =
            HfThemeTokens(
                muted = HfColors.muted,
                border = HfColors.border,
                card = HfColors.card,
                cardHover = HfColors.cardHover,
                bgElevated = HfColors.bgElevated,
                fieldBg = HfColors.surface3,
                chromeSurface = chromeSurfaceFor(HfColors.bgElevated, transparentChrome),
            )

        /**
         * chromeSurface is derived from the same base as bgElevated, so the two match when
         * transparentChrome is false.
         */
        fun highContrast(transparentChrome: Boolean = false): HfThemeTokens =
            HfThemeTokens(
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
         * Takes no transparentChrome flag because chromeSurface is already fully transparent here.
         */
        fun liquidGlass(): HfThemeTokens =
            HfThemeTokens(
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
         * Only alpha changes, to the fixed HF_CHROME_SURFACE_ALPHA, and the RGB is kept; an opaque
         * base becomes 65% opaque, and a base with lower alpha is raised to 0.65.
         */
        fun chromeSurfaceFor(base: Color, transparentChrome: Boolean): Color {
            if (!transparentChrome) return base
            return base.copy(alpha = HF_CHROME_SURFACE_ALPHA)
        }
    }
}
