/*
 * Composables that connect a launcher window to a LauncherService's state flows, recomposing
 * whenever those flows emit. LauncherChromeHost draws the download chrome and decides which of the
 * two launcher-update dialogs to show. AutoCloseOnGameExit and CloseLauncherOnGameLaunch call
 * onExit when the game process ends or starts, depending on the config. The two poll loops refresh
 * server status and update info for as long as they stay in composition.
 */
package dev.dorravo.launcher.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.WindowScope
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.ui.components.LauncherUpdateConfirmDialog
import dev.dorravo.launcher.ui.components.LauncherUpdateRecommendedDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

@Composable
fun WindowScope.LauncherChromeHost(
    service: LauncherService,
    compact: Boolean,
    chromeColor: Color,
    dismissable: Boolean,
    onMinimize: () -> Unit,
    onToggleMaximize: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    val serverStatus by service.serverStatus.collectAsState()
    val refreshing by service.serverStatusRefreshing.collectAsState()
    val gameProcess by service.gameProcess.collectAsState()
    val config by service.config.collectAsState()
    val launcherUpdate by service.launcherUpdate.collectAsState()
    // Set by the chrome's install action or by the recommended dialog's action. While it is true,
    // the recommended dialog is suppressed, so the two dialogs never appear together.
    var showUpdateConfirm by remember { mutableStateOf(false) }
    // Holds the remote version whose recommended dialog was closed or acted on. A newer
    // remoteVersion no longer matches, so the dialog returns for it. Because it is only
    // remembered, it resets if this host leaves composition.
    var skippedVersion by remember { mutableStateOf<String?>(null) }

    LauncherDownloadChrome(
        windowScope = this,
        service = service,
        serverStatus = serverStatus,
        buttonText = config.gameServer.address(),
        buttonEnabled = refreshing,
        gameProcess = gameProcess,
        compact = compact,
        chromeColor = chromeColor,
        onMinimize = onMinimize,
        onToggleMaximize = onToggleMaximize,
        onClose = onClose,
        onStopInstance = { service.stopGame() },
        onInstallLauncherUpdate = { showUpdateConfirm = true },
        showSecondaryAction = config.onboardingComplete,
        modifier = modifier
    )

    // Copying the delegated state into a local val lets the null check smart-cast it to non-null.
    val update = launcherUpdate
    if (update != null) {
        // Offer a recommended update once per remote version, never while the game is running.
        if (!showUpdateConfirm && update.recommended &&
            update.remoteVersion != skippedVersion &&
            gameProcess?.running != true
        ) {
            // Closing and acting both mark this version as skipped. Acting also opens the confirm
            // dialog in place of this one.
            LauncherUpdateRecommendedDialog(
                info = update,
                dismissible = dismissable,
                onClose = { skippedVersion = update.remoteVersion },
                onAction = {
                    skippedVersion = update.remoteVersion
                    showUpdateConfirm = true
                }
            )
        }

        if (showUpdateConfirm) {
            // Confirming hides the dialog before starting the async update. Dismissing only hides
            // it and leaves skippedVersion as it is.
            LauncherUpdateConfirmDialog(
                info = update,
                cancelable = dismissable,
                onDismiss = { showUpdateConfirm = false },
                onConfirm = {
                    showUpdateConfirm = false
                    service.applyLauncherUpdateAsync()
                }
            )
        }
    }
}

@Composable
fun AutoCloseOnGameExit(
    service: LauncherService,
    onExit: () -> Unit
) {
    val config by service.config.collectAsState()
    val gameProcess by service.gameProcess.collectAsState()
    val running = gameProcess?.running
    val exitCode = gameProcess?.exitCode

    // Keying on running and exitCode reruns the check when the process finishes. Keying on the
    // flag means turning it on after an exit closes the launcher at once. Processes marked
    // stoppedByUser never trigger onExit.
    LaunchedEffect(running, exitCode, config.launch.autoCloseOnExit) {
        val process = gameProcess ?: return@LaunchedEffect
        if (!process.running &&
            process.exitCode != null &&
            config.launch.autoCloseOnExit &&
            !process.stoppedByUser
        ) {
            onExit()
        }
    }
}

@Composable
fun CloseLauncherOnGameLaunch(
    service: LauncherService,
    onExit: () -> Unit
) {
    val config by service.config.collectAsState()
    val gameProcess by service.gameProcess.collectAsState()
    val running = gameProcess?.running
    val startedAt = gameProcess?.startedAt

    // Including startedAt as a key makes a fresh launch trigger again even if running was already
    // true for an earlier process.
    LaunchedEffect(running, startedAt, config.launch.keepLauncherOpen) {
        val process = gameProcess ?: return@LaunchedEffect
        if (process.running && !config.launch.keepLauncherOpen) {
            onExit()
        }
    }
}

@Composable
fun ServerStatusPollLoop(service: LauncherService) {
    // A Unit key starts the loop once on entering composition and cancels it on leaving. The
    // interval is read on every pass, so a changed value applies from the next cycle.
    LaunchedEffect(Unit) {
        // Initial wait before the first poll, then repeat at the service's interval.
        delay(15_000)
        while (isActive) {
            // When polling is not wanted, the loop still waits out the interval before checking
            // again.
            if (service.shouldPollServerStatus()) {
                service.refreshServerStatus()
            }
            delay(service.serverStatusPollIntervalMs())
        }
    }
}

@Composable
fun LauncherUpdatePollLoop(service: LauncherService) {
    LaunchedEffect(Unit) {
        // The first update check waits 60 000 ms, compared with 15 000 ms for server status.
        delay(60_000)
        while (isActive) {
            // Any failure other than cancellation is logged and the loop keeps going. On
            // cancellation, the following delay throws and ends the loop.
            try {
                service.refreshLauncherUpdate()
            } catch (e: Throwable) {
                if (e !is CancellationException) {
                    FileLogger.warn(
                        "Launcher update poll failed: ${e.message}"
                    )
                }
            }
            delay(service.launcherUpdatePollIntervalMs())
        }
    }
}
