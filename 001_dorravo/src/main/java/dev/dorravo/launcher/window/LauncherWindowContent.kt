/*
 * Builds the launcher window's body and picks one of two layouts from the liquid glass flag and
 * the launch state, both inside the configured locale. The standard layout stacks several layers
 * ordered by zIndex: background and app, the top chrome bar, a splash screen that fades away once
 * launched, resize handles and a drop overlay for mrpack files. The liquid glass layout hosts the
 * same app, chrome, resize and drop layers inside LiquidGlassHost and has no splash. Both put a
 * spacer of HF_WINDOW_CHROME_HEIGHT above App so its content starts below the chrome bar.
 */
package dev.dorravo.launcher.window

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.window.WindowScope

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.config.UiConfig
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.ui.App
import dev.dorravo.launcher.ui.components.HfBackground
import dev.dorravo.launcher.ui.components.MrpackDropOverlay
import dev.dorravo.launcher.ui.components.SplashScreen
import dev.dorravo.launcher.ui.i18n.AppLocale
import dev.dorravo.launcher.ui.i18n.ProvideAppLocale
import dev.dorravo.launcher.ui.liquidglass.LiquidGlassHost
import dev.dorravo.launcher.ui.theme.HfThemeTokens
import dev.dorravo.launcher.ui.theme.LocalUiVisualMode
import dev.dorravo.launcher.ui.theme.UiVisualMode

@Composable
fun LauncherWindowContent(
    scope: WindowScope,
    service: LauncherService,
    config: UiConfig,
    launched: Boolean,
    progress: Float,
    splash: String,
    compact: Boolean,
    dragging: Boolean,
    onWinMinimize: () -> Unit,
    onWinToggleMaximize: () -> Unit,
    onWinClose: () -> Unit,
) {
    // The liquid glass layout is only used once the launcher has finished starting.
    // The chrome and its dialogs speak the configured language, as App does.
    ProvideAppLocale(AppLocale.fromTag(config.locale)) {
    // Until launched becomes true the standard branch runs even with liquidGlassMode on, so the
    // splash is always drawn by the standard layout. Switching branches swaps the whole subtree.
    if (config.liquidGlassMode && launched) {
        LiquidGlassWindowContent(
            scope, service, config, launched, progress, splash,
            compact, dragging, onWinMinimize, onWinToggleMaximize, onWinClose
        )
    } else {
        StandardWindowContent(
            scope, service, config, launched, progress, splash,
            compact, dragging, onWinMinimize, onWinToggleMaximize, onWinClose
        )
    }
    }
}

@Composable
private fun StandardWindowContent(
    scope: WindowScope,
    service: LauncherService,
    config: UiConfig,
    launched: Boolean,
    progress: Float,
    splash: String,
    compact: Boolean,
    dragging: Boolean,
    onWinMinimize: () -> Unit,
    onWinToggleMaximize: () -> Unit,
    onWinClose: () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        // The chrome colour is recomputed only when highContrast or transparentChrome changes. Any
        // other config change reuses the remembered value.
        val chromeColor = remember(config.highContrast, config.transparentChrome) {
            if (config.highContrast) {
                HfThemeTokens.highContrast(config.transparentChrome).chromeSurface
            } else {
                HfThemeTokens.standard(config.transparentChrome).chromeSurface
            }
        }
        // Only the background and App see Standard through LocalUiVisualMode. The chrome, splash
        // and overlays are called outside this provider and read the enclosing value.
        CompositionLocalProvider(LocalUiVisualMode provides UiVisualMode.Standard) {
            HfBackground(config.background) {
                // Before launch only the background is drawn in this layer, and the splash layer
                // above covers it.
                if (launched) {
                    Column(Modifier.fillMaxSize()) {
                        // Reserves the chrome bar's height, because the chrome is drawn over this
                        // column rather than beside it.
                        Spacer(Modifier.height(HF_WINDOW_CHROME_HEIGHT))
                        App(service)
                    }
                }
            }
        }
        if (launched) {
            // At zIndex 20 the chrome sits above the background and app but below the drop overlay
            // at 180 and the splash at 200.
            scope.LauncherChromeHost(
                service,
                compact,
                chromeColor,
                config.reduceMotion,
                onWinMinimize, onWinToggleMaximize, onWinClose,
                Modifier
                    .align(Alignment.TopCenter)
                    .zIndex(20f)
            )
        }
        // Splash screen stays on top until the launcher is ready, then fades out.
        AnimatedVisibility(
            visible = !launched,
            modifier = Modifier.fillMaxSize().zIndex(200f),
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(450, easing = FastOutSlowInEasing))
        ) {
            // The splash paints its own copy of the background, so it fully hides the layers
            // beneath it until the fade-out runs.
            HfBackground(config.background) {
                SplashScreen(progress, splash, config.reduceMotion, Modifier.fillMaxSize())
            }
        }
        // Resize handles are added only in the non-compact window and only after launch.
        if (!compact && launched) {
            scope.WindowResizeOverlay()
        }
        // Shown only while launched and a drag is in progress. At zIndex 180 it covers the chrome
        // but stays under the splash.
        MrpackDropOverlay(
            visible = launched && dragging,
            modifier = Modifier.fillMaxSize().zIndex(180f)
        )
    }
}

@Composable
private fun LiquidGlassWindowContent(
    scope: WindowScope,
    service: LauncherService,
    config: UiConfig,
    launched: Boolean,
    progress: Float,
    splash: String,
    compact: Boolean,
    dragging: Boolean,
    onWinMinimize: () -> Unit,
    onWinToggleMaximize: () -> Unit,
    onWinClose: () -> Unit,
) {
    // Keyed on Unit, so the message is logged once each time this layout enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        FileLogger.info("UI: Liquid Glass mode active")
    }

    LiquidGlassHost(
        config = config.background,
        liquidGlassConfig = config.liquidGlass,
    ) {
        Column(Modifier.fillMaxSize()) {
            Spacer(Modifier.height(HF_WINDOW_CHROME_HEIGHT))
            App(service)
        }
        scope.LauncherChromeHost(
            service,
            compact,
            HfThemeTokens.standard(true).chromeSurface,
            config.reduceMotion,
            onWinMinimize, onWinToggleMaximize, onWinClose,
            Modifier
                .align(Alignment.TopCenter)
                .zIndex(20f)
        )
        // Only compact is checked, because this layout is reached only after launch.
        if (!compact) {
            scope.WindowResizeOverlay()
        }
        // Visibility depends on dragging alone, since launched is already true whenever this
        // layout is shown.
        MrpackDropOverlay(
            visible = dragging,
            modifier = Modifier.fillMaxSize().zIndex(180f)
        )
    }
}
