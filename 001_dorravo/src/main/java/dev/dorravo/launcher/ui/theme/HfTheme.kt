/*
 * Builds the launcher's root Compose theme from a UiConfig. HfTheme chooses a token set from
 * liquid-glass mode, high contrast and transparent chrome. It then derives an Inter typography
 * scaled by the configured font scale, plus two extra text styles. Tokens, those extra styles and
 * a motion flag go out through composition locals, and MaterialTheme receives a dark color scheme
 * built from the same tokens. Descendants read the extra styles through hfTextStyles().
 */
package dev.dorravo.launcher.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import dev.dorravo.resources.InterFontFiles
import dev.dorravo.app.generated.resources.Res
import dev.dorravo.launcher.config.UiConfig
import org.jetbrains.compose.resources.Font

/**
 * A static local whose default holds TextStyle.Default for both styles, so text read outside
 * HfTheme renders unstyled instead of failing.
 */
val LocalHfTextStyles = staticCompositionLocalOf {
    HfTextStyles(eyebrow = TextStyle.Default, stat = TextStyle.Default)
}

/**
 * Read the app-wide text styles:
 * ```
 * val text = hfTextStyles()
 * Text(text = "FEATURED", style = text.eyebrow)
 * ```
 */
@Composable
fun hfTextStyles(): HfTextStyles = LocalHfTextStyles.current

/**
 * Maps the five bundled Inter files to weights Normal through ExtraBold; every weight used by the
 * styles below is one of these.
 */
@Composable
fun interFontFamily(): FontFamily =
    FontFamily(
        Font(InterFontFiles.getInterRegular(Res.FontType), FontWeight.Normal),
        Font(InterFontFiles.getInterMedium(Res.FontType), FontWeight.Medium),
        Font(InterFontFiles.getInterSemibold(Res.FontType), FontWeight.SemiBold),
        Font(InterFontFiles.getInterBold(Res.FontType), FontWeight.Bold),
        Font(InterFontFiles.getInterExtrabold(Res.FontType), FontWeight.ExtraBold),
    )

/**
 * Builds a [TextStyle] whose font size and line height are multiplied by [scale].
 */
private fun textStyle(
    scale: Float,
    family: FontFamily,
    sizeSp: Float,
    weight: FontWeight,
    color: Color,
    lineHeightSp: Float,
    letterSpacingEm: Float = 0f,
) = TextStyle(
    fontFamily = family,
    fontWeight = weight,
    fontSize = (sizeSp * scale).sp,
    lineHeight = (lineHeightSp * scale).sp,
    letterSpacing = letterSpacingEm.em,
    color = color,
)

/**
 * Root theme: maps [HfThemeTokens] onto a Material3 [androidx.compose.material3.ColorScheme],
 * plugs in the bundled Inter [FontFamily], and publishes [HfThemeTokens], [HfTextStyles]
 * and the motion setting through composition locals.
 */
@Composable
fun HfTheme(
    config: UiConfig = UiConfig(),
    content: @Composable () -> Unit,
) {
    // Clamps the user scale, e.g. 2.0 becomes 1.45, so bodyLarge grows from 15sp/22sp to
    // 21.75sp/31.9sp. Letter spacing is in em, so it follows the font size without being
    // multiplied.
    val scale = config.contentFontScale.coerceIn(0.85f, 1.45f)
    val liquidGlass = isLiquidGlassMode()
    // Rebuilt only when one of the three keys changes; the font scale is not a key because no
    // token depends on it.
    val tokens = remember(config.highContrast, config.transparentChrome, liquidGlass) {
        // Liquid glass takes priority, and in this branch config.transparentChrome is not read.
        if (liquidGlass) {
            if (config.highContrast) {
                // Starts from the high-contrast set with transparent chrome forced on, then
                // replaces the chrome fills and the card and tile gradient colors with the values
                // below.
                HfThemeTokens.highContrast(transparentChrome = true).copy(
                    chromeFill = Color.Transparent,
                    chromeStrongFill = Color(0x18FFFFFF),
                    chromeFocusFill = Color.Transparent,
                    cardGradientStart = Color(0x32000000),
                    cardGradientEnd = Color.Transparent,
                    tileGradientStart = Color(0x22FFFFFF),
                    tileGradientEnd = Color(0x48000000),
                )
            } else {
                HfThemeTokens.liquidGlass()
            }
        } else if (config.highContrast) HfThemeTokens.highContrast(config.transparentChrome)
        else HfThemeTokens.standard(config.transparentChrome)
    }
    val family = interFontFamily()
    // Display and headline styles get negative tracking and small labels get positive tracking.
    // bodySmall, labelMedium and labelSmall take tokens.muted so they follow the chosen token set;
    // the other styles use the fixed HfColors.Text.
    val typography = Typography(
        displayLarge = textStyle(scale, family, 44f, FontWeight.ExtraBold, HfColors.Text, 50f, letterSpacingEm = -0.025f),
        displayMedium = textStyle(scale, family, 36f, FontWeight.ExtraBold, HfColors.Text, 42f, letterSpacingEm = -0.022f),
        displaySmall = textStyle(scale, family, 30f, FontWeight.ExtraBold, HfColors.Text, 36f, letterSpacingEm = -0.020f),
        headlineLarge = textStyle(scale, family, 28f, FontWeight.Bold, HfColors.Text, 34f, letterSpacingEm = -0.018f),
        headlineMedium = textStyle(scale, family, 25f, FontWeight.Bold, HfColors.Text, 31f, letterSpacingEm = -0.016f),
        headlineSmall = textStyle(scale, family, 22f, FontWeight.Bold, HfColors.Text, 28f, letterSpacingEm = -0.014f),
        titleLarge = textStyle(scale, family, 18f, FontWeight.Bold, HfColors.Text, 24f, letterSpacingEm = -0.010f),
        titleMedium = textStyle(scale, family, 15f, FontWeight.SemiBold, HfColors.Text, 21f, letterSpacingEm = -0.006f),
        titleSmall = textStyle(scale, family, 13f, FontWeight.SemiBold, HfColors.Text, 18f, letterSpacingEm = -0.003f),
        bodyLarge = textStyle(scale, family, 15f, FontWeight.Normal, HfColors.Text, 22f),
        bodyMedium = textStyle(scale, family, 14f, FontWeight.Normal, HfColors.Text, 20f),
        bodySmall = textStyle(scale, family, 12.5f, FontWeight.Normal, tokens.muted, 18f),
        labelLarge = textStyle(scale, family, 14f, FontWeight.SemiBold, HfColors.Text, 18f),
        labelMedium = textStyle(scale, family, 12f, FontWeight.Medium, tokens.muted, 16f),
        labelSmall = textStyle(scale, family, 11f, FontWeight.Medium, tokens.muted, 14f, letterSpacingEm = 0.01f),
    )
    // The eyebrow style pairs a small size with wide tracking, so at scale 1 its 10.5sp glyphs get
    // 1.26sp of extra spacing.
    val textStyles = HfTextStyles(
        eyebrow = textStyle(scale, family, 10.5f, FontWeight.SemiBold, tokens.muted, 14f, letterSpacingEm = 0.12f),
        stat = textStyle(scale, family, 24f, FontWeight.Bold, HfColors.Text, 28f, letterSpacingEm = -0.020f),
    )
    // These locals wrap MaterialTheme, so all content sees them. motionEnabled is evaluated on
    // each recomposition rather than remembered.
    CompositionLocalProvider(
        LocalHfTheme provides tokens,
        LocalHfTextStyles provides textStyles,
        LocalHfMotion provides motionEnabled(config),
    ) {
        // Surface, outline and muted slots come from the tokens, so they change with the token
        // set, while primary, tertiary, background and error stay fixed HfColors. Slots not passed
        // keep the darkColorScheme defaults.
        MaterialTheme(
            colorScheme = darkColorScheme(
                primary = HfColors.Mint,
                onPrimary = HfColors.OnMint,
                primaryContainer = HfColors.Mint.copy(alpha = 0.16f),
                onPrimaryContainer = HfColors.Mint,
                secondary = tokens.card,
                onSecondary = HfColors.Text,
                tertiary = HfColors.Violet,
                background = HfColors.Bg,
                onBackground = HfColors.Text,
                surface = tokens.card,
                onSurface = HfColors.Text,
                surfaceVariant = tokens.surface2,
                onSurfaceVariant = tokens.muted,
                outline = tokens.border,
                outlineVariant = tokens.border,
                surfaceContainer = tokens.surface2,
                surfaceContainerHigh = tokens.surface2,
                error = HfColors.Danger,
            ),
            typography = typography,
            content = content,
        )
    }
}
