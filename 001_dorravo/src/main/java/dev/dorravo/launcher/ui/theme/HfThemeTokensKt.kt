/*
 * Exposes the active HfThemeTokens through a static composition local, and each getter reads one
 * field from whichever provider sits above the caller. For example, a sidebar scale of 1.3 gives
 * 64 × 1.3 = 83.2 dp, and any scale up to 0.9375 lands on the 60 dp floor.
 */
@file:JvmName("HfThemeTokensKt")

package dev.dorravo.launcher.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

const val HF_CHROME_SURFACE_ALPHA = 0.65f

/**
 * With no provider, readers get standard() with opaque chrome; being static, a new provided value
 * recomposes the whole subtree under the provider.
 */
val LocalHfTheme: ProvidableCompositionLocal<HfThemeTokens> = staticCompositionLocalOf { HfThemeTokens.standard() }

@Composable
fun hfMuted(): Color = LocalHfTheme.current.muted

@Composable
fun hfBorder(): Color = LocalHfTheme.current.border

@Composable
fun hfCard(): Color = LocalHfTheme.current.card

@Composable
fun hfCardHover(): Color = LocalHfTheme.current.cardHover

@Composable
fun hfChromeSurface(): Color = LocalHfTheme.current.chromeSurface

@Composable
fun hfBgElevated(): Color = LocalHfTheme.current.bgElevated

@Composable
fun hfFieldBg(): Color = LocalHfTheme.current.fieldBg

@Composable
fun hfSurface2(): Color = LocalHfTheme.current.surface2

@Composable
fun hfSurface3(): Color = LocalHfTheme.current.surface3

@Composable
fun hfBorderStrong(): Color = LocalHfTheme.current.borderStrong

// Sidebar width follows the content font scale, clamped to 60..84 dp.
fun sidebarWidthForScale(contentFontScale: Float): Dp =
    (64.dp * contentFontScale.coerceIn(0.85f, 1.45f)).coerceIn(60.dp, 84.dp)
