/*
 * Draws a custom 48 dp title bar for a desktop Compose window. The bar holds a draggable brand
 * area on the left and a right-hand cluster of status chips and minimize, maximize and close
 * buttons. HfWindowChrome only passes its parameters on to the header components and the window
 * callbacks, and it holds no state of its own. The available width decides whether the ping
 * indicator and the running-instance badge are shown. WindowControlButton keeps a per-button hover
 * state that sets the button's background.
 */
package dev.dorravo.launcher.window

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowScope
import dev.dorravo.launcher.download.DownloadProgress
import dev.dorravo.launcher.launch.GameProcessState
import dev.dorravo.launcher.ui.components.ChromeProgressLine
import dev.dorravo.launcher.ui.components.DownloadHeaderChip
import dev.dorravo.launcher.ui.components.HfBrandTitle
import dev.dorravo.launcher.ui.components.HfIcons
import dev.dorravo.launcher.ui.components.LauncherUpdateHeaderChip
import dev.dorravo.launcher.ui.components.RunningInstanceBadge
import dev.dorravo.launcher.ui.components.ServerPingIndicator
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.update.PackInstallQueue
import dev.dorravo.launcher.update.ServerStatus

/**
 * Shared height, used both for the outer box and for the inner row so that the two always match.
 */
val HF_WINDOW_CHROME_HEIGHT = 48.dp

@Composable
fun WindowScope.HfWindowChrome(
    modifier: Modifier = Modifier,
    serverStatus: ServerStatus,
    serverPingText: String,
    pingVisible: Boolean,
    gameProcess: GameProcessState?,
    isDownloading: Boolean,
    downloadPaused: Boolean,
    downloadProgress: DownloadProgress?,
    downloadLabel: String,
    downloadDetail: String?,
    downloadActive: Boolean,
    onDownloadClick: () -> Unit,
    packQueue: List<PackInstallQueue.Entry> = emptyList(),
    onPackClick: (String) -> Unit = {},
    onPackRetry: () -> Unit,
    isMaximized: Boolean,
    onMinimize: () -> Unit,
    onToggleMaximize: () -> Unit,
    onClose: () -> Unit,
    onStopInstance: () -> Unit,
    backgroundColor: Color,
    pingHighlighted: Boolean = false,
    updateAvailable: Boolean = false,
    updateInProgress: Boolean = false,
    updateReady: Boolean = false,
    updateVersion: String = "",
    onUpdateClick: () -> Unit = {},
) {
    val strings = appStrings()
    // BoxWithConstraints exposes maxWidth to the compact check and lets the progress line be
    // stacked over the row.
    BoxWithConstraints(modifier = modifier.fillMaxWidth().height(HF_WINDOW_CHROME_HEIGHT)) {
        // Sous 1120 dp, le ping et l'instance en cours sont masques.
        val compact = maxWidth < 1120.dp
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(HF_WINDOW_CHROME_HEIGHT)
                .background(backgroundColor)
                .drawBehind {
                    // The offset and size are in pixels, not dp, so this is a one-pixel hairline
                    // on the last pixel row. At density 2, a 48 dp bar is 96 px high and the line
                    // sits at y = 95.
                    drawRect(HfColors.hairline, Offset(0f, size.height - 1), Size(size.width, 1f))
                }
                .padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives this row all the leftover width, which pushes the right cluster to
            // the end. The drag modifier and the double-tap handler cover only this area, so
            // clicks on the chips and buttons are not taken by them.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .then(windowDragModifier())
                    .pointerInput(
                        Unit,
                        remember(onToggleMaximize) { TitleBarDoubleTapMaximize(onToggleMaximize) },
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                HfBrandTitle(logoSize = 24.dp)
            }

            // This row takes only its content's width, and every child is spaced 8 dp apart,
            // including the Spacer before the window buttons.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chip receives updateAvailable through visible, so its own code decides what
                // it shows when no update is offered.
                LauncherUpdateHeaderChip(
                    visible = updateAvailable,
                    preparing = updateInProgress,
                    readyToRestart = updateReady,
                    version = updateVersion,
                    onClick = onUpdateClick,
                )
                // Progress and active state are the same values that the bottom progress line
                // receives.
                DownloadHeaderChip(
                    active = isDownloading,
                    expanded = downloadPaused,
                    progress = downloadProgress,
                    title = downloadLabel,
                    subtitle = downloadDetail,
                    cancelable = downloadActive,
                    onCancel = onDownloadClick,
                    packQueue = packQueue,
                    onRemoveQueued = onPackClick,
                    onToggle = onPackRetry,
                )
                if (!compact) {
                    ServerPingIndicator(
                        status = serverStatus,
                        fallbackHost = serverPingText,
                        pending = pingVisible,
                        dotSize = 6.dp,
                    )
                }
                // A null gameProcess makes the safe call yield null, which fails the == true test.
                // When the test passes, gameProcess is smart-cast to non-null, so instanceName can
                // be read directly.
                if (!compact && gameProcess?.running == true) {
                    RunningInstanceBadge(
                        instanceName = gameProcess.instanceName,
                        onStop = onStopInstance,
                    )
                }
                Spacer(modifier = Modifier.width(4.dp))
                WindowControlButton(onClick = onMinimize, hoverColor = HfColors.cardHover) {
                    Icon(
                        imageVector = HfIcons.minimize,
                        contentDescription = strings.windowMinimize,
                        modifier = Modifier.size(18.dp),
                        tint = HfColors.muted,
                    )
                }
                // The icon and its accessibility label both follow isMaximized, so they switch
                // together when the window state changes.
                WindowControlButton(onClick = onToggleMaximize, hoverColor = HfColors.cardHover) {
                    Icon(
                        imageVector = if (isMaximized) HfIcons.fullscreenExit else HfIcons.fullscreen,
                        contentDescription = if (isMaximized) strings.windowRestore else strings.windowMaximize,
                        modifier = Modifier.size(18.dp),
                        tint = HfColors.muted,
                    )
                }
                // Close gets its own red hover fill and a stronger tint than the muted minimize
                // and maximize icons.
                WindowControlButton(onClick = onClose, hoverColor = Color(0xFFE81123)) {
                    Icon(
                        imageVector = HfIcons.close,
                        contentDescription = strings.windowClose,
                        modifier = Modifier.size(18.dp),
                        tint = HfColors.text,
                    )
                }
            }
        }
        // Trait de progression de telechargement au bas du chrome.
        ChromeProgressLine(
            active = isDownloading,
            progress = downloadProgress,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

/**
 * A square 34 dp hit target whose only visual feedback is the hover fill.
 */
@Composable
private fun WindowControlButton(onClick: () -> Unit, hoverColor: Color, content: @Composable () -> Unit) {
    // The same interaction source is passed to both hoverable and clickable, so the hovered flag
    // reflects this button alone. remember keeps the source across recompositions, so the hover
    // state is not lost.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(if (hovered) hoverColor else Color.Transparent)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
