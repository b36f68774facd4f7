/*
 * Builds the launcher's single desktop window and ties it to a LauncherService. The entry lambda
 * creates the service and a background coroutine scope, collects the service's state flows, and
 * opens an undecorated 1280x720 window whose content runs the startup bootstrap, focus tracking,
 * window setup, Linux tiling handling, the poll and auto-close composables, and a delayed mrpack
 * drop target. Each way of quitting calls service.close() before exitApplication().
 */
package dev.dorravo.launcher

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

import dev.dorravo.launcher.window.AutoCloseOnGameExit
import dev.dorravo.launcher.window.CloseLauncherOnGameLaunch
import dev.dorravo.launcher.window.LauncherUpdatePollLoop
import dev.dorravo.launcher.window.ServerStatusPollLoop
import dev.dorravo.launcher.window.LauncherWindowContent
import dev.dorravo.launcher.window.LauncherWindowLimits
import dev.dorravo.launcher.window.WindowAnimations
import dev.dorravo.launcher.window.applyLauncherIcon
import dev.dorravo.launcher.window.attachMrpackDropTarget

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Compose UI definitions for the launcher main entry point.
 */
object MainComposables {
    /**
     * Hands the ApplicationScope straight to launcherApp, so the window can be built later with
     * access to exitApplication.
     */
    val mainContent: @Composable (ApplicationScope) -> Unit =
        { scope -> launcherApp(scope) }

    /**
     * The service is closed first, so its shutdown runs before the Compose application is told to
     * quit.
     */
    private fun closeLauncher(service: LauncherService, scope: androidx.compose.ui.window.ApplicationScope) {
        service.close()
        scope.exitApplication()
    }

    /**
     * Same close-then-exit order as closeLauncher, used as the callback when the game exits.
     */
    private fun closeOnGameExit(service: LauncherService, scope: androidx.compose.ui.window.ApplicationScope) {
        service.close()
        scope.exitApplication()
    }

    private fun closeOnGameLaunch(service: LauncherService, scope: androidx.compose.ui.window.ApplicationScope) {
        service.close()
        scope.exitApplication()
    }

    private fun minimizeWindow(frameWindowScope: FrameWindowScope) {
        WindowAnimations.minimize(frameWindowScope.window)
    }

    /**
     * toggleMaximize returns the resulting maximized state, and storing it recomposes the content
     * with the matching compact flag.
     */
    private fun toggleMaximizeWindow(frameWindowScope: FrameWindowScope, isMaximized: MutableState<Boolean>) {
        isMaximized.value = WindowAnimations.toggleMaximize(frameWindowScope.window)
    }

    private fun closeOnUpdateExit(service: LauncherService, scope: androidx.compose.ui.window.ApplicationScope) {
        service.close()
        scope.exitApplication()
    }

    @Composable
    private fun launcherApp(scope: ApplicationScope) {
        val service = LauncherService()

        // SupervisorJob keeps one failing child from cancelling the others, and Default keeps that
        // work off the UI thread; here the scope is only handed to attachMrpackDropTarget.
        val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        val isMaximized = remember { mutableStateOf(false) }

        val uiConfig = service.config.collectAsState()
        val displayUi = service.displayUi.collectAsState()
        val startup = service.startup.collectAsState()
        val mrpackDragActive = service.mrpackDragActive.collectAsState()

        // Because the window is undecorated, the content draws its own controls and drives them
        // through the onWin callbacks, while onCloseRequest handles system close requests.
        Window(
            onCloseRequest = { closeLauncher(service, scope) },
            state = rememberWindowState(width = 1280.dp, height = 720.dp),
            title = "Horizon Frontier Launcher",
            undecorated = true,
            transparent = false,
            resizable = true
        ) {
            mainWindowContent(service, scope, displayUi, coroutineScope, isMaximized, startup, mrpackDragActive, this)
        }
    }

    @Composable
    private fun mainWindowContent(
        service: LauncherService,
        scope: ApplicationScope,
        uiConfig: androidx.compose.runtime.State<dev.dorravo.launcher.config.UiConfig>,
        coroutineScope: CoroutineScope,
        isMaximized: MutableState<Boolean>,
        startup: androidx.compose.runtime.State<StartupState>,
        mrpackDragActive: androidx.compose.runtime.State<Boolean>,
        frameWindowScope: androidx.compose.ui.window.FrameWindowScope
    ) {
        // Keyed on the window, so this runs once per window. The listener reports only later focus
        // changes, so windowFocused is seeded afterwards from isFocused.
        LaunchedEffect(frameWindowScope.window) {
            LauncherWindowLimits.applyMinimumSize(frameWindowScope.window)
            frameWindowScope.window.addWindowFocusListener(object : java.awt.event.WindowFocusListener {
                override fun windowGainedFocus(e: java.awt.event.WindowEvent?) {
                    service.windowFocused = true
                }

                override fun windowLostFocus(e: java.awt.event.WindowEvent?) {
                    service.windowFocused = false
                }
            })
            service.windowFocused = frameWindowScope.window.isFocused
        }

        // The Unit key runs the bootstrap only once while this content stays composed.
        LaunchedEffect(Unit) {
            startupBootstrap(service)
        }

        ServerStatusPollLoop(service)

        LauncherUpdatePollLoop(service)

        AutoCloseOnGameExit(service) {
            closeOnGameExit(service, scope)
        }

        CloseLauncherOnGameLaunch(service) {
            closeOnGameLaunch(service, scope)
        }

        val requestExitForUpdate = service.requestExitForUpdate.collectAsState()
        // Keyed on the flag's value, so the effect restarts whenever the flag changes;
        // exitAfterDelay does nothing while the flag is false.
        LaunchedEffect(requestExitForUpdate.value) {
            exitAfterDelay(service, scope, requestExitForUpdate)
        }

        LaunchedEffect(Unit) {
            windowSetup(frameWindowScope, isMaximized)
        }

        val avoidLinuxTiling = uiConfig.value.avoidLinuxTiling
        // Both keys rerun the effect when the window or the setting changes; turning the setting
        // off reruns it, but linuxTiling then returns early and does not undo any floating.
        LaunchedEffect(frameWindowScope.window, avoidLinuxTiling) {
            linuxTiling(frameWindowScope, uiConfig)
        }

        val cfg = uiConfig.value
        val display = startup.value
        // compact follows the maximized state, and launched, progress and splash all come from the
        // current StartupState.
        LauncherWindowContent(
            scope = frameWindowScope,
            service = service,
            config = cfg,
            launched = display.isReady,
            progress = display.progress,
            splash = display.message,
            compact = isMaximized.value,
            dragging = mrpackDragActive.value,
            onWinMinimize = { minimizeWindow(frameWindowScope) },
            onWinToggleMaximize = {
                toggleMaximizeWindow(frameWindowScope, isMaximized)
            },
            onWinClose = {
                closeOnUpdateExit(service, scope)
            }
        )

        // Attach the drop target after a short delay so the window is fully set up
        LaunchedEffect(frameWindowScope.window) {
            // If the window key changes before the 500 ms pass, the effect is cancelled and the
            // drop target is not attached to the old window.
            kotlinx.coroutines.delay(500)
            attachMrpackDropTarget(frameWindowScope.window, service, coroutineScope)
        }
    }

    private suspend fun startupBootstrap(service: LauncherService) {
        service.runStartupBootstrap()
    }

    // The service asks to exit once the launcher update is spawned; give the UI a moment first.
    private suspend fun exitAfterDelay(
        service: LauncherService,
        scope: ApplicationScope,
        requestExitForUpdate: androidx.compose.runtime.State<Boolean>,
    ) {
        // For example, an initial false returns at once, and a later true waits 300 ms and then
        // closes the service and exits.
        if (!requestExitForUpdate.value) return
        kotlinx.coroutines.delay(300)
        closeOnUpdateExit(service, scope)
    }

    private fun windowSetup(frameWindowScope: FrameWindowScope, isMaximized: MutableState<Boolean>) {
        val window = frameWindowScope.window
        window.applyLauncherIcon()
        // Animation state is synced from the real window before the normal bounds are recorded, so
        // a later restore goes back to those bounds.
        WindowAnimations.syncFromWindow(window)
        WindowAnimations.updateNormalBounds(window)
        // The callback keeps isMaximized correct when the maximized state changes outside
        // toggleMaximizeWindow, and the next line seeds it from the current state.
        WindowAnimations.onMaximizedChanged = { isMaximized.value = it }
        isMaximized.value = WindowAnimations.isMaximized()
    }

    // Tiling window managers (Hyprland, Sway, i3) are asked to float the launcher window.
    private suspend fun linuxTiling(
        frameWindowScope: FrameWindowScope,
        uiConfig: androidx.compose.runtime.State<dev.dorravo.launcher.config.UiConfig>,
    ) {
        if (!uiConfig.value.avoidLinuxTiling) return
        // A missing os.name property counts as not Linux.
        if (!System.getProperty("os.name").orEmpty().lowercase().contains("linux")) return
        val title = frameWindowScope.window.title
        // The first variable that is set wins, checked in the order Hyprland, Sway, i3. With none
        // set, the list is empty and nothing runs. For Hyprland, the title is wrapped in an
        // anchored pattern, such as title:^(Horizon Frontier Launcher)$.
        val commands = when {
            !System.getenv("HYPRLAND_INSTANCE_SIGNATURE").isNullOrBlank() ->
                listOf(listOf("hyprctl", "dispatch", "setfloating", "title:^($title)$"))
            !System.getenv("SWAYSOCK").isNullOrBlank() ->
                listOf(listOf("swaymsg", "[title=\"$title\"] floating enable"))
            !System.getenv("I3SOCK").isNullOrBlank() ->
                listOf(listOf("i3-msg", "[title=\"$title\"] floating enable"))
            else -> emptyList()
        }
        // waitFor blocks, so the commands run on the IO dispatcher. runCatching swallows failures
        // such as a missing binary, so the launcher carries on either way.
        kotlinx.coroutines.withContext(Dispatchers.IO) {
            for (command in commands) {
                runCatching { ProcessBuilder(command).redirectErrorStream(true).start().waitFor() }
            }
        }
    }

}
