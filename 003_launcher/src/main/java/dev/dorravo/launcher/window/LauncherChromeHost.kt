package dev.dorravo.launcher.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.WindowScope
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.logging.Log
import dev.dorravo.launcher.ui.components.LauncherUpdateConfirmDialog
import dev.dorravo.launcher.ui.components.LauncherUpdateRecommendedDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

@Composable
fun WindowScope.LauncherChromeHost(
    service: LauncherService,
    downloadEnabled: Boolean,
    downloadSize: Long,
    dismissable: Boolean,
    onPlay: () -> Unit,
    onSettings: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    val serverStatus by service.serverStatus.collectAsState()
    val refreshing by service.serverStatusRefreshing.collectAsState()
    val gameProcess by service.gameProcess.collectAsState()
    val config by service.config.collectAsState()
    val launcherUpdate by service.launcherUpdate.collectAsState()
    var showUpdateConfirm by remember { mutableStateOf(false) }
    var skippedVersion by remember { mutableStateOf<String?>(null) }

    LauncherDownloadChrome(
        service = service,
        serverStatus = serverStatus,
        gameAddress = config.gameServer.address(),
        serverStatusRefreshing = refreshing,
        gameProcess = gameProcess,
        downloadEnabled = downloadEnabled,
        downloadSize = downloadSize,
        dismissable = dismissable,
        onPlay = onPlay,
        onSettings = onSettings,
        onClose = onClose,
        onStopGame = { service.stopGame() },
        onUpdateClick = { showUpdateConfirm = true },
        setupOverlay = config.onboardingComplete,
        modifier = modifier
    )

    val update = launcherUpdate
    if (update != null) {
        // Offer a recommended update once per remote version, never while the game is running.
        if (!showUpdateConfirm && update.recommended &&
            update.remoteVersion != skippedVersion &&
            gameProcess?.isRunning() != true
        ) {
            LauncherUpdateRecommendedDialog(
                status = update,
                dismissable = dismissable,
                onLater = { skippedVersion = update.remoteVersion },
                onUpdate = {
                    skippedVersion = update.remoteVersion
                    showUpdateConfirm = true
                }
            )
        }

        if (showUpdateConfirm) {
            LauncherUpdateConfirmDialog(
                status = update,
                dismissable = dismissable,
                onDismiss = { showUpdateConfirm = false },
                onUpdate = {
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
    val running = gameProcess?.isRunning()
    val exitCode = gameProcess?.exitCode()

    LaunchedEffect(running, exitCode, config.launch.autoCloseOnExit) {
        val process = gameProcess ?: return@LaunchedEffect
        if (!process.isRunning() &&
            process.exitCode() != null &&
            config.launch.autoCloseOnExit &&
            !process.wasStopRequested()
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
    val running = gameProcess?.isRunning()
    val startedAt = gameProcess?.startedAtMillis()

    LaunchedEffect(running, startedAt, config.launch.keepLauncherOpen) {
        val process = gameProcess ?: return@LaunchedEffect
        if (process.isRunning() && !config.launch.keepLauncherOpen) {
            onExit()
        }
    }
}

@Composable
fun ServerStatusPollLoop(service: LauncherService) {
    LaunchedEffect(Unit) {
        // Initial wait before the first poll, then repeat at the service's interval.
        delay(15_000)
        while (isActive) {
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
        delay(60_000)
        while (isActive) {
            try {
                service.refreshLauncherUpdate()
            } catch (e: Throwable) {
                if (e !is CancellationException) {
                    Log.e(
                        Log.TAG,
                        "Launcher update poll failed: ${e.message}"
                    )
                }
            }
            delay(service.launcherUpdatePollIntervalMs())
        }
    }
}
