/*
 * Collects the launcher service's state flows as Compose state and feeds them to one window
 * chrome, so any emission recomposes this function and re-runs the chrome call with fresh values.
 * From those values it derives a single download-active flag and keeps a local flag for the
 * download panel, which collapses once activity stops. An instance operation, when present,
 * supplies progress, headline and phase in place of the service-wide ones.
 */
package dev.dorravo.launcher.window

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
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
import dev.dorravo.launcher.launch.GameProcessState
import dev.dorravo.launcher.update.ServerStatus

/** Borderless window chrome, fed with the download and update state of the launcher service. */
@Composable
fun LauncherDownloadChrome(
    windowScope: WindowScope,
    service: LauncherService,
    serverStatus: ServerStatus,
    buttonText: String,
    buttonEnabled: Boolean,
    gameProcess: GameProcessState?,
    compact: Boolean,
    chromeColor: Color,
    onMinimize: () -> Unit,
    onToggleMaximize: () -> Unit,
    onClose: () -> Unit,
    onStopInstance: () -> Unit,
    onInstallLauncherUpdate: () -> Unit,
    showSecondaryAction: Boolean = true,
    showInstanceBanner: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Reading each collected value here subscribes this composable to recomposition whenever that
    // flow emits.
    val progress by service.progress.collectAsState()
    val lastConfig by service.config.collectAsState()
    val statusMessage by service.statusMessage.collectAsState()
    val isBusy by service.isBusy.collectAsState()
    val readiness by service.readiness.collectAsState()
    val backgroundActivityCount by service.backgroundActivityCount.collectAsState()
    val modrinthInstallQueueIds by service.modrinthInstallQueueIds.collectAsState()
    val packInstallQueueEntries by service.packInstallQueueEntries.collectAsState()
    val instanceOperation by service.instanceOperation.collectAsState()
    val busyCancelable by service.busyCancelable.collectAsState()
    val launcherUpdate by service.launcherUpdate.collectAsState()
    val launcherUpdateReady by service.launcherUpdateReady.collectAsState()
    val launcherUpdatePreparing by service.launcherUpdatePreparing.collectAsState()
    // Kept with remember only, so the panel state lasts while this composable stays in composition
    // and starts collapsed again if it leaves.
    var downloadPanelExpanded by remember { mutableStateOf(false) }

    // Any running or queued work counts, but only once onboarding is done.
    val downloadActive =
        (
            isBusy ||
                readiness.isActive() ||
                backgroundActivityCount > 0 ||
                modrinthInstallQueueIds.isNotEmpty() ||
                packInstallQueueEntries.isNotEmpty() ||
                instanceOperation != null
        ) && lastConfig.onboardingComplete

    // Keyed on downloadActive, so the effect restarts only when the flag flips; collapsing on
    // false stops the panel from reappearing already expanded when the next download starts.
    LaunchedEffect(downloadActive) {
        if (!downloadActive) {
            downloadPanelExpanded = false
        }
    }

    Column(modifier = modifier) {
        // Arguments are positional and must follow HfWindowChrome's parameter order exactly. With
        // no instance operation, the service progress and statusMessage are passed and the phase
        // is null. Cancel is offered only while busy and the busy operation is cancelable. Only
        // inactive queued pack installs are passed as removable entries. When showSecondaryAction
        // is false, expanded is passed as false while the local flag keeps its value.
        windowScope.HfWindowChrome(
            Modifier.fillMaxWidth(),
            serverStatus,
            buttonText,
            buttonEnabled,
            gameProcess,
            downloadActive,
            downloadPanelExpanded && showSecondaryAction,
            instanceOperation?.progress ?: progress,
            instanceOperation?.headline ?: statusMessage,
            instanceOperation?.phase,
            isBusy && busyCancelable,
            {
                service.cancelBusyOperation()
            },
            packInstallQueueEntries
                .filterNot { it.active },
            { id -> service.removeQueuedPackInstall(id) },
            {
                downloadPanelExpanded = !downloadPanelExpanded
            },
            compact,
            onMinimize,
            onToggleMaximize,
            onClose,
            onStopInstance,
            chromeColor,
            showInstanceBanner,
            launcherUpdate != null,
            launcherUpdatePreparing,
            launcherUpdateReady,
            launcherUpdate?.remoteVersion.orEmpty(),
            onInstallLauncherUpdate,
        )
    }
}
