/*
 * Composes the main window as stacked layers in one Box. The bottom layer is the background
 * holding the app, and the custom title chrome sits above it. A splash screen at the top fades out
 * once showLauncher turns true. A resize overlay and a drop overlay are added on top. The caller
 * owns all state, including progress, status text, resizing and drop activity, and supplies the
 * window actions.
 */
package dev.dorravo.launcher.window

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.window.WindowScope
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.config.UiConfig
import dev.dorravo.launcher.ui.App
import dev.dorravo.launcher.ui.components.HfBackground
import dev.dorravo.launcher.ui.components.MrpackDropOverlay
import dev.dorravo.launcher.ui.components.SplashScreen
import dev.dorravo.launcher.ui.theme.HfThemeTokens

@Composable
fun LauncherWindowContent(
    scope: WindowScope,
    service: LauncherService,
    config: UiConfig,
    showLauncher: Boolean,
    progress: Float,
    statusText: String,
    resizing: Boolean,
    dropActive: Boolean,
    onMinimize: () -> Unit,
    onMaximize: () -> Unit,
    onClose: () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        // Recomputed only when highContrast or transparentChrome changes. The surface is taken
        // from whichever token set applies.
        val chromeSurface = remember(config.highContrast, config.transparentChrome) {
            (if (config.highContrast) HfThemeTokens.highContrast(config.transparentChrome)
            else HfThemeTokens.standard(config.transparentChrome)).chromeSurface
        }

        HfBackground(config = config.background) {
            if (showLauncher) {
                Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
                    // Reserves the chrome height, so the app content starts below the title chrome
                    // drawn over it.
                    Spacer(Modifier.height(HF_WINDOW_CHROME_HEIGHT))
                    App(service)
                }
            }
        }

        if (showLauncher) {
            // Drawn as a separate layer at zIndex 20, above the app content.
            LauncherChromeHost(
                windowScope = scope,
                service = service,
                resizing = resizing,
                chromeSurface = chromeSurface,
                reduceMotion = config.reduceMotion,
                onMinimize = onMinimize,
                onMaximize = onMaximize,
                onClose = onClose,
                modifier = Modifier.align(Alignment.TopCenter).zIndex(20f),
            )
        }

        // Splash has zIndex 200, above the chrome (20) and the drop overlay (180). While it fades
        // out over 450 ms, it still covers the launcher already composed underneath.
        AnimatedVisibility(
            visible = !showLauncher,
            modifier = Modifier.fillMaxSize().zIndex(200f),
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(450, easing = FastOutSlowInEasing)),
        ) {
            HfBackground(config = config.background) {
                SplashScreen(
                    loadingProgress = progress,
                    statusText = statusText,
                    reduceMotion = config.reduceMotion,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }

        // Left out while resizing is true and before the launcher is shown.
        if (!resizing && showLauncher) WindowResizeOverlay(scope)

        // Visible only once the launcher is shown and dropActive is true. It sits above the chrome
        // but under the splash.
        MrpackDropOverlay(
            visible = showLauncher && dropActive,
            modifier = Modifier.fillMaxSize().zIndex(180f),
        )
    }
}
