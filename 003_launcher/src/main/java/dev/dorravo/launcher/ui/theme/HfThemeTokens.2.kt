package dev.dorravo.launcher.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp

val LocalHfTheme: ProvidableCompositionLocal<HfThemeTokens> =
    staticCompositionLocalOf { HfThemeTokens.standard() }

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
fun sidebarWidthForScale(contentFontScale: Float): Float =
    (64.dp * contentFontScale.coerceIn(0.85f, 1.45f)).coerceIn(60.dp, 84.dp).value
