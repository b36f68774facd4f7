/*
 * Draws a 48 dp custom title bar for a desktop window: a left area for dragging and
 * double-clicking, and a right cluster of status chips plus minimize, maximize and close buttons.
 * All state comes in as parameters and every user action goes out through callbacks, so the caller
 * owns the window's maximized state, the downloads and the update flow. The header surface is
 * either a liquid-glass surface or a flat colour with a bottom hairline, chosen by
 * isLiquidGlassMode. A progress line is overlaid on the bar's bottom edge, and the bar's width
 * decides whether the server ping and the running-instance badge appear.
 */
package dev.dorravo.launcher.window

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import dev.dorravo.launcher.launch.GameProcess
import dev.dorravo.launcher.ui.components.ChromeProgressLine
import dev.dorravo.launcher.ui.components.DownloadHeaderChip
import dev.dorravo.launcher.ui.components.HfBrandTitle
import dev.dorravo.launcher.ui.components.HfIcons
import dev.dorravo.launcher.ui.components.LauncherUpdateHeaderChip
import dev.dorravo.launcher.ui.components.RunningInstanceBadge
import dev.dorravo.launcher.ui.components.ServerPingIndicator
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.liquidglass.HfGlassVariant
import dev.dorravo.launcher.ui.liquidglass.HfLiquidGlassStyle
import dev.dorravo.launcher.ui.liquidglass.hfGlassSurface
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.isLiquidGlassMode
import dev.dorravo.launcher.update.PackInstallQueue
import dev.dorravo.launcher.update.ServerStatus

/**
 * Both the outer box and the header row use this height, so the two stay the same height and the
 * bottom-aligned progress line sits on the header's lower edge.
 */
val HF_WINDOW_CHROME_HEIGHT = 48.dp

/**
 * The download parameters go unchanged to DownloadHeaderChip, and downloadActive and
 * downloadProgress also drive ChromeProgressLine.
 */
@Composable
fun WindowScope.HfWindowChrome(
    modifier: Modifier = Modifier,
    status: ServerStatus,
    serverName: String,
    serverReachable: Boolean,
    runningProcess: GameProcess?,
    downloadActive: Boolean,
    downloadPaused: Boolean,
    downloadProgress: DownloadProgress?,
    downloadTitle: String,
    downloadSubtitle: String?,
    downloadQueued: Boolean,
    onDownloadAction: () -> Unit,
    packQueue: List<PackInstallQueue.Entry> = emptyList(),
    onPackSelected: (String) -> Unit = {},
    onDownloadCancel: () -> Unit,
    isMaximized: Boolean,
    onMinimize: () -> Unit,
    onToggleMaximize: () -> Unit,
    onClose: () -> Unit,
    onRunningInstanceClick: () -> Unit,
    topBackgroundColor: Color,
    serverRefreshing: Boolean = false,
    launcherUpdateAvailable: Boolean = false,
    launcherUpdating: Boolean = false,
    launcherRestartRequired: Boolean = false,
    launcherVersion: String = "",
    onLauncherUpdate: () -> Unit = {},
) {
    val strings = appStrings()
    // The padding comes after the background or glass surface, so the surface fills the full width
    // while the content is inset 16 dp at the start and 8 dp at the end.
    val headerModifier = Modifier
        .fillMaxWidth()
        .height(HF_WINDOW_CHROME_HEIGHT)
        .then(
            if (isLiquidGlassMode) Modifier.hfGlassSurface(
                shape = HfLiquidGlassStyle.chromeShape,
                variant = HfGlassVariant.Chrome,
            )
            else Modifier
                .background(topBackgroundColor)
                .drawBehind {
                    // This 1 px strip starts at height minus 1, so it covers the last pixel row.
                    // For example, a 48 px tall bar gets the hairline on row 47. It is drawn only
                    // outside glass mode.
                    drawRect(
                        color = HfColors.hairline,
                        topLeft = Offset(0f, size.height - 1f),
                        size = Size(size.width, 1f),
                    )
                },
        )
        .padding(start = 16.dp, end = 8.dp)
    // The box reports maxWidth for the compact test. The test is strict, so a window exactly 1120
    // dp wide still shows the full layout. The progress line is a sibling of the header row, so it
    // draws on top of it.
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .height(HF_WINDOW_CHROME_HEIGHT),
    ) {
        // Narrow windows hide the server ping and the running-instance badge.
        val compactTop = maxWidth < 1120.dp
        // The left row has weight 1, so it takes all width the right cluster leaves over, and
        // SpaceBetween pushes the cluster to the end.
        Row(headerModifier, Arrangement.SpaceBetween, Alignment.CenterVertically) {
            // Only this brand area gets the window drag modifier and the double-tap detector. The
            // buttons on the right stay clickable without starting a drag.
            Row(
                Modifier
                    .weight(1F)
                    .fillMaxHeight()
                    .then(windowDragModifier(this@HfWindowChrome))
                    .pointerInput(Unit) {
                        // A double tap calls the same callback as the maximize button, so both
                        // paths toggle the same state held by the caller.
                        detectTapGestures(onDoubleTap = { onToggleMaximize() })
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                HfBrandTitle(size = 24.dp)
            }
            // Children are 8 dp apart, so together with the 4 dp spacer the gap between the last
            // chip and the minimize button is 8 + 4 + 8 = 20 dp.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                LauncherUpdateHeaderChip(
                    available = launcherUpdateAvailable,
                    updating = launcherUpdating,
                    restartRequired = launcherRestartRequired,
                    version = launcherVersion,
                    onClick = onLauncherUpdate,
                )
                DownloadHeaderChip(
                    active = downloadActive,
                    paused = downloadPaused,
                    progress = downloadProgress,
                    title = downloadTitle,
                    subtitle = downloadSubtitle,
                    queued = downloadQueued,
                    onAction = onDownloadAction,
                    packQueue = packQueue,
                    onPackSelected = onPackSelected,
                    onCancel = onDownloadCancel,
                )
                // This is hidden on narrow windows even while a server refresh is running.
                if (!compactTop) ServerPingIndicator(
                    status = status,
                    serverName = serverName,
                    serverReachable = serverReachable,
                    dotSize = 6.dp,
                    refreshing = serverRefreshing,
                    showName = true,
                )
                // The badge needs a wide window and a non-null process whose isRunning is true.
                // Because of the == true check, runningProcess is smart-cast to non-null on the
                // next line.
                if (!compactTop && runningProcess?.isRunning == true) RunningInstanceBadge(
                    version = runningProcess.versionName,
                    onClick = onRunningInstanceClick,
                )
                Spacer(Modifier.width(4.dp))
                WindowControlButton(onMinimize, HfColors.cardHover) {
                    Icon(
                        imageVector = HfIcons.minimize,
                        contentDescription = strings.windowMinimize,
                        modifier = Modifier.size(18.dp),
                        tint = HfColors.muted,
                    )
                }
                // The icon and its accessibility text both switch on isMaximized, so the button
                // offers restore while maximized and maximize otherwise.
                WindowControlButton(onToggleMaximize, HfColors.cardHover) {
                    Icon(
                        imageVector = if (isMaximized) HfIcons.fullscreenExit else HfIcons.fullscreen,
                        contentDescription = if (isMaximized) strings.windowRestore else strings.windowMaximize,
                        modifier = Modifier.size(18.dp),
                        tint = HfColors.muted,
                    )
                }
                // The close button hovers with a fixed red and tints its icon with the text colour
                // instead of muted.
                WindowControlButton(onClose, Color(0xFFE81123)) {
                    Icon(
                        imageVector = HfIcons.close,
                        contentDescription = strings.windowClose,
                        modifier = Modifier.size(18.dp),
                        tint = HfColors.text,
                    )
                }
            }
        }
        // This is aligned to the bottom centre of the outer box, over the header's hairline.
        ChromeProgressLine(
            active = downloadActive,
            progress = downloadProgress,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

/**
 * This is a 34 dp rounded hit target whose only visual feedback is a background fill while
 * hovered.
 */
@Composable
private fun WindowControlButton(
    onClick: () -> Unit,
    hoverColor: Color,
    content: @Composable () -> Unit,
) {
    // One remembered source feeds both hoverable and clickable, so the hover state read below
    // stays stable across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // The clip comes before the background, so the hover fill follows the 9 dp corners. A null
    // indication removes the default press effect, leaving the hover colour as the only feedback.
    Box(
        Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(if (hovered) hoverColor else Color.Transparent)
            .hoverable(interactionSource)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Content is centred in the 34 dp box. The callers pass 18 dp icons, leaving 8 dp on each
        // side.
        content()
    }
}
