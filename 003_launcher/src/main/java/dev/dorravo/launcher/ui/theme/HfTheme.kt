/*
 * Builds the launcher's dark Material 3 theme from a UiConfig. It picks colour tokens by the
 * contrast and chrome flags and scales every text style by a clamped font factor. It then
 * publishes the tokens, two extra text styles and a motion flag through composition locals before
 * wrapping content in MaterialTheme. One Inter family with five weights backs every style.
 * hfTextStyles() returns the themed styles only when called inside HfTheme's content.
 */
package dev.dorravo.launcher.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import dev.dorravo.launcher.config.UiConfig
import dev.dorravo.launcher.generated.resources.Res
import dev.dorravo.launcher.generated.resources.inter_bold
import dev.dorravo.launcher.generated.resources.inter_extrabold
import dev.dorravo.launcher.generated.resources.inter_medium
import dev.dorravo.launcher.generated.resources.inter_regular
import dev.dorravo.launcher.generated.resources.inter_semibold

import org.jetbrains.compose.resources.Font

/**
 * Fallback used outside HfTheme: both styles are TextStyle.Default, so they carry no font, size or
 * colour. With a static local, a new provided value recomposes the whole provided subtree rather
 * than only the readers.
 */
val LocalHfTextStyles = staticCompositionLocalOf {
    HfTextStyles(
        eyebrow = TextStyle.Default,
        stat = TextStyle.Default,
    )
}

/**
 * Marked read-only because it only reads a composition local.
 */
@Composable
@ReadOnlyComposable
fun hfTextStyles(): HfTextStyles = LocalHfTextStyles.current

/**
 * Maps each bundled Inter resource to its weight. The family is rebuilt on every call rather than
 * remembered.
 */
@Composable
fun interFontFamily(): FontFamily = FontFamily(
    Font(
        resource = Res.font.inter_regular,
        weight = FontWeight.Normal,
    ),
    Font(
        resource = Res.font.inter_medium,
        weight = FontWeight.Medium,
    ),
    Font(
        resource = Res.font.inter_semibold,
        weight = FontWeight.SemiBold,
    ),
    Font(
        resource = Res.font.inter_bold,
        weight = FontWeight.Bold,
    ),
    Font(
        resource = Res.font.inter_extrabold,
        weight = FontWeight.ExtraBold,
    ),
)

@Composable
fun HfTheme(
    config: UiConfig = UiConfig(),
    content: @Composable () -> Unit,
) {
    // Keeps extreme user scales in range: 2.0 becomes 1.45, so bodyLarge's 15 sp renders at 21.75
    // sp, and 0.5 becomes 0.85.
    val scale = config.contentFontScale.coerceIn(0.85f, 1.45f)
    // Tokens are rebuilt only when highContrast or transparentChrome changes, so a font-scale
    // change reuses them.
    val tokens = remember(config.highContrast, config.transparentChrome) {
        if (config.highContrast) HfThemeTokens.highContrast(config.transparentChrome)
        else HfThemeTokens.standard(config.transparentChrome)
    }
    // Secondary text takes its colour from the tokens and so follows contrast mode, while
    // HfColors.text stays the same in every mode.
    val muted = tokens.muted
    val interFamily = interFontFamily()
    // Sizes and line heights scale together through hfThemeStyle. Letter spacing is in em, so it
    // already tracks the scaled size. Larger sizes get tighter negative tracking, and labelSmall
    // is slightly widened.
    val baseSans = androidx.compose.material3.Typography(
        displayLarge = hfThemeStyle(scale, interFamily, 44f, FontWeight.ExtraBold, HfColors.text, 50f, letterSpacing = -0.025f),
        displayMedium = hfThemeStyle(scale, interFamily, 36f, FontWeight.ExtraBold, HfColors.text, 42f, letterSpacing = -0.022f),
        displaySmall = hfThemeStyle(scale, interFamily, 30f, FontWeight.ExtraBold, HfColors.text, 36f, letterSpacing = -0.02f),
        headlineLarge = hfThemeStyle(scale, interFamily, 28f, FontWeight.Bold, HfColors.text, 34f, letterSpacing = -0.018f),
        headlineMedium = hfThemeStyle(scale, interFamily, 25f, FontWeight.Bold, HfColors.text, 31f, letterSpacing = -0.016f),
        headlineSmall = hfThemeStyle(scale, interFamily, 22f, FontWeight.Bold, HfColors.text, 28f, letterSpacing = -0.014f),
        titleLarge = hfThemeStyle(scale, interFamily, 18f, FontWeight.Bold, HfColors.text, 24f, letterSpacing = -0.01f),
        titleMedium = hfThemeStyle(scale, interFamily, 15f, FontWeight.SemiBold, HfColors.text, 21f, letterSpacing = -0.006f),
        titleSmall = hfThemeStyle(scale, interFamily, 13f, FontWeight.SemiBold, HfColors.text, 18f, letterSpacing = -0.003f),
        bodyLarge = hfThemeStyle(scale, interFamily, 15f, FontWeight.Normal, HfColors.text, 22f),
        bodyMedium = hfThemeStyle(scale, interFamily, 14f, FontWeight.Normal, HfColors.text, 20f),
        bodySmall = hfThemeStyle(scale, interFamily, 12.5f, FontWeight.Normal, muted, 18f),
        labelLarge = hfThemeStyle(scale, interFamily, 14f, FontWeight.SemiBold, HfColors.text, 18f),
        labelMedium = hfThemeStyle(scale, interFamily, 12f, FontWeight.Medium, muted, 16f),
        labelSmall = hfThemeStyle(scale, interFamily, 11f, FontWeight.Medium, muted, 14f, letterSpacing = 0.01f),
    )

    // Holds styles that Typography has no slot for: eyebrow is small, muted and widely tracked at
    // 0.12 em, and stat is a large bold figure style.
    val hfTextStyles = HfTextStyles(
        eyebrow = hfThemeStyle(
            scale,
            interFamily,
            10.5f,
            FontWeight.SemiBold,
            muted,
            14f,
            letterSpacing = 0.12f,
        ),
        stat = hfThemeStyle(scale, interFamily, 24f, FontWeight.Bold, HfColors.text, 28f, letterSpacing = -0.02f),
    )

    // Locals wrap MaterialTheme so content can read both these values and MaterialTheme's.
    CompositionLocalProvider(
        LocalHfTheme provides tokens,
        LocalHfTextStyles provides hfTextStyles,
        LocalHfMotion provides motionEnabled(config),
    ) {
        // Roles not set here keep darkColorScheme's defaults. Secondary and surface both use
        // tokens.card, and the three surface-variant and container roles share tokens.surface2.
        MaterialTheme(
            colorScheme = darkColorScheme(
                primary = HfColors.mint,
                onPrimary = HfColors.onMint,
                primaryContainer = HfColors.mint.copy(alpha = 0.16f),
                onPrimaryContainer = HfColors.mint,
                secondary = tokens.card,
                onSecondary = HfColors.text,
                tertiary = HfColors.violet,
                background = HfColors.bg,
                onBackground = HfColors.text,
                surface = tokens.card,
                onSurface = HfColors.text,
                surfaceVariant = tokens.surface2,
                onSurfaceVariant = muted,
                error = HfColors.danger,
                outline = tokens.border,
                outlineVariant = tokens.border,
                surfaceContainer = tokens.surface2,
                surfaceContainerHigh = tokens.surface2,
            ),
            typography = baseSans,
            content = content,
        )
    }
}

/**
 * Font size and line height are multiplied by scale, but letter spacing is not, because em units
 * already follow size. For example, 24/28 at scale 1.2 gives 28.8 sp and 33.6 sp.
 */
private fun hfThemeStyle(
    scale: Float,
    fontFamily: FontFamily,
    fontSize: Float,
    fontWeight: FontWeight,
    color: Color,
    lineHeight: Float,
    letterSpacing: Float = 0f,
) = TextStyle(
    fontFamily = fontFamily,
    fontWeight = fontWeight,
    fontSize = (fontSize * scale).sp,
    lineHeight = (lineHeight * scale).sp,
    letterSpacing = letterSpacing.em,
    color = color,
)
