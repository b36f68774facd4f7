package dev.dorravo.launcher.ui.liquidglass

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.kashif_e.backdrop.backdrops.rememberLayerBackdrop
import dev.dorravo.launcher.config.BackgroundConfig
import dev.dorravo.launcher.config.LiquidGlassConfig
import dev.dorravo.launcher.ui.components.AppBackground
import dev.dorravo.launcher.ui.theme.LocalLayerBackdrop
import dev.dorravo.launcher.ui.theme.LocalLiquidGlassConfig
import dev.dorravo.launcher.ui.theme.LocalUiVisualMode
import dev.dorravo.launcher.ui.theme.UiVisualMode

/**
 * Liquid-glass root host.
 *
 * Switches the tree below it to [UiVisualMode.LiquidGlass] and provides a shared layer backdrop
 * and glass config, drawing the app background into that backdrop.
 */
@Composable
fun LiquidGlassHost(
    config: BackgroundConfig,
    liquidGlassConfig: LiquidGlassConfig = LiquidGlassConfig(),
    content: @Composable BoxScope.() -> Unit,
) {
    // Remembered so recomposition keeps one backdrop instance; that same instance goes to both the
    // composition local and AppBackground.
    val layerBackdrop = rememberLayerBackdrop()

    CompositionLocalProvider(
        LocalUiVisualMode provides UiVisualMode.LiquidGlass,
        LocalLayerBackdrop provides layerBackdrop,
        LocalLiquidGlassConfig provides liquidGlassConfig,
    ) {
        // Glass children read the backdrop from the local, so it must be the one the background
        // draws into.
        AppBackground(
            config = config,
            backdrop = layerBackdrop,
            content = content,
        )
    }
}
