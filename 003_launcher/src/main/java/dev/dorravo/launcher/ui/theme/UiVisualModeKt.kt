/*
 * Composition locals carry the visual mode, shared backdrop and glass config down the tree;
 * without a providing host they fall back to Standard, null and a default config.
 */
@file:JvmName("UiVisualModeKt")

package dev.dorravo.launcher.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import com.kashif_e.backdrop.backdrops.LayerBackdrop
import dev.dorravo.launcher.config.LiquidGlassConfig

/**
 * Default is [UiVisualMode.Standard].
 */
val LocalUiVisualMode = staticCompositionLocalOf { UiVisualMode.Standard }

val LocalLayerBackdrop = staticCompositionLocalOf<LayerBackdrop?> { null }

val LocalLiquidGlassConfig = staticCompositionLocalOf { LiquidGlassConfig() }

@Composable
fun isLiquidGlassMode(): Boolean = LocalUiVisualMode.current == UiVisualMode.LiquidGlass

/**
 * Throws IllegalStateException when no host provided a backdrop, so call it only beneath
 * LiquidGlassHost.
 */
@Composable
fun requireLayerBackdrop(): LayerBackdrop =
    LocalLayerBackdrop.current
        ?: error("Layer backdrop is only available when UiVisualMode is LiquidGlass")
