/*
 * Builds the launcher's root Compose UI from the state flows of a LauncherService. App derives a
 * theme config from the display settings and wraps LauncherMainContent in the theme and locale
 * providers. LauncherMainContent shows onboarding until the config marks it complete, then a
 * sidebar beside one tab page, animating tab switches with tabTransition when motion is enabled.
 * LaunchedEffects turn service state (status text, the game process, update info, notices, errors)
 * into toasts, a desktop notification and an error panel drawn over the pages. The selected tab
 * lives in local state and is mirrored to service.activeNavTab, so a newly created
 * LauncherMainContent starts on the same tab.
 */
package dev.dorravo.launcher.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.auth.AccountType
import dev.dorravo.launcher.browser.ClipboardUtil
import dev.dorravo.launcher.browser.NativeNotifier
import dev.dorravo.launcher.ui.components.ErrorPanel
import dev.dorravo.launcher.ui.components.HfIcons
import dev.dorravo.launcher.ui.components.ScrollablePage
import dev.dorravo.launcher.ui.components.SidebarNav
import dev.dorravo.launcher.ui.components.StatusToast
import dev.dorravo.launcher.ui.i18n.AppLocale
import dev.dorravo.launcher.ui.i18n.ProvideAppLocale
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.screens.AccountScreen
import dev.dorravo.launcher.ui.screens.HomeScreen
import dev.dorravo.launcher.ui.screens.LogsScreen
import dev.dorravo.launcher.ui.screens.OnboardingScreen
import dev.dorravo.launcher.ui.screens.PacksScreen
import dev.dorravo.launcher.ui.screens.SettingsScreen
import dev.dorravo.launcher.ui.theme.HfEasing
import dev.dorravo.launcher.ui.theme.HfTheme
import dev.dorravo.launcher.ui.theme.motionEnabled
import dev.dorravo.launcher.ui.theme.tabTransitionMs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Matches the stored name exactly against the enum entry names; an unknown or empty name falls
 * back to Home.
 */
private fun navTabFromService(service: LauncherService): NavTab =
    NavTab.entries.find { it.name == service.activeNavTab } ?: NavTab.Home

/**
 * Pairs a fade with a short horizontal slide, where NavTab declaration order sets the direction.
 * Both pages move by the same eighth of the width in the same direction: at width 800, a forward
 * move offsets both by +100 px and a backward move by -100 px.
 */
private fun AnimatedContentTransitionScope<NavTab>.tabTransition(durationMs: Int): ContentTransform {
    // Equal ordinals count as backward, so a transition to the same tab uses the negative offset.
    val forward = targetState.ordinal > initialState.ordinal
    val slideOffset: (Int) -> Int = { width -> if (forward) width / 8 else -width / 8 }
    return (
        fadeIn(animationSpec = tween(durationMs)) +
            slideInHorizontally(
                animationSpec = tween(durationMs, easing = FastOutSlowInEasing),
                initialOffsetX = slideOffset,
            )
        ) togetherWith (
        fadeOut(animationSpec = tween(durationMs)) +
            slideOutHorizontally(
                animationSpec = tween(durationMs, easing = FastOutSlowInEasing),
                targetOffsetX = slideOffset,
            )
        )
}

@Composable
fun App(service: LauncherService) {
    service.config.collectAsState()
    val ui by service.displayUi.collectAsState()
    // The keyed remember rebuilds the copy only when one of the listed fields changes. A change to
    // any other field of ui alone keeps the earlier copy.
    val uiConfig = remember(
        ui.liquidGlassMode,
        ui.transparentChrome,
        ui.highContrast,
        ui.contentFontScale,
        ui.liquidGlass,
        ui.background,
        ui.reduceMotion,
        ui.animationsEnabled,
        ui.transitionDurationMs,
        ui.locale,
    ) {
        // Liquid glass mode forces transparent chrome on; otherwise the user's own setting passes
        // through. For example, liquidGlassMode true with transparentChrome false yields true.
        ui.copy(
            transparentChrome = ui.liquidGlassMode || ui.transparentChrome,
        )
    }

    HfTheme(uiConfig) {
        // The locale comes from the tag in the display settings, and every screen below is
        // composed inside this provider.
        ProvideAppLocale(AppLocale.fromTag(ui.locale)) {
            LauncherMainContent(service)
        }
    }
}

@Composable
private fun LauncherMainContent(service: LauncherService) {
    val config by service.config.collectAsState()
    val ui by service.displayUi.collectAsState()
    val status by service.statusMessage.collectAsState()
    val isBusy by service.isBusy.collectAsState()
    val screenError by service.screenError.collectAsState()
    val uiNotice by service.uiNotice.collectAsState()
    val gameProcess by service.gameProcess.collectAsState()
    // The starting tab is read from the service only once. After that, selectTab changes it and
    // writes the name back.
    var tab by remember { mutableStateOf(navTabFromService(service)) }
    // displayedError trails screenError, so the error panel keeps its text while it animates out.
    var displayedError by remember { mutableStateOf(screenError) }
    // The toast states are kept as MutableState holders so the coroutines launched below receive
    // the holder itself and not a snapshot of its value.
    val launchToastState = remember { mutableStateOf<String?>(null) }
    var launchToast by launchToastState
    val installToastState = remember { mutableStateOf<String?>(null) }
    var installToast by installToastState
    var lastToastPid by remember { mutableStateOf<Long?>(null) }
    // Stores the last status text that produced an install toast, so the same text does not toast
    // twice.
    var lastInstallToast by remember { mutableStateOf<String?>(null) }
    var lastUpdateNotifyVersion by remember { mutableStateOf<String?>(null) }
    val logsDirectoryPath = remember { service.logsDirectoryPath() }
    val scope = rememberCoroutineScope()
    val activeAccount by service.accountStore.accountFlow().collectAsState()
    val launcherUpdate by service.launcherUpdate.collectAsState()
    val strings = appStrings()
    // Transition timing and the motion switch read config.ui, while theming reads displayUi.
    val transitionMs = tabTransitionMs(config.ui)
    val animationsOn = motionEnabled(config.ui)

    // This is the only place the tab changes, which keeps local state and the service's stored tab
    // in step.
    fun selectTab(next: NavTab) {
        tab = next
        service.activeNavTab = next.name
    }

    // Runs on first composition and on every tab change. Server status polling is flagged active
    // only while Home is shown, and the player profile is refreshed on entering Home when the
    // server session is authenticated.
    LaunchedEffect(tab) {
        service.serverStatusPollingTabActive = tab == NavTab.Home
        if (tab == NavTab.Home && service.isServerAuthenticated()) {
            service.refreshPlayerProfile()
        }
    }

    LaunchedEffect(launcherUpdate?.remoteVersion) {
        // With no update info there is nothing to announce. The version check below limits the
        // notification to once per remote version while this composable stays in composition.
        val version = launcherUpdate?.remoteVersion ?: return@LaunchedEffect
        if (version == lastUpdateNotifyVersion) return@LaunchedEffect
        lastUpdateNotifyVersion = version
        NativeNotifier.showNotification(
            strings.settingsLauncherUpdateGroup,
            strings.launcherUpdateToast(version),
        )
    }

    LaunchedEffect(status, isBusy) {
        // An install toast needs two things: the service must no longer be busy, and the status
        // must contain the localized marker, ignoring case.
        if (!isBusy && status.contains(strings.packInstalledMarker, ignoreCase = true)) {
            if (status != lastInstallToast) {
                lastInstallToast = status
                // The text is copied into a local value before the status is cleared, so the toast
                // and the launched coroutine keep this exact message.
                val message = status
                installToast = message
                service.clearStatusMessage()
                scope.launch(block = InstallToastDismissal(message, installToastState))
            }
        }
    }

    // Keyed on the notice's first component. If a new notice arrives within the 4 seconds, the
    // effect restarts with a fresh timer and the older run never calls clearUiNotice.
    LaunchedEffect(uiNotice?.first) {
        val notice = uiNotice ?: return@LaunchedEffect
        delay(4000L)
        service.clearUiNotice(notice.first)
    }

    // Shows one launch toast per running pid. When the process stops or disappears, the pid memory
    // resets, so a later launch toasts again even if it reuses the same pid.
    LaunchedEffect(gameProcess?.running, gameProcess?.pid) {
        val running = gameProcess
        if (running != null && running.running) {
            if (lastToastPid == null || running.pid != lastToastPid) {
                lastToastPid = running.pid
                val toast = strings.gameLaunched(running.instanceName)
                launchToast = toast
                scope.launch(block = LaunchToastDismissal(toast, launchToastState))
            }
        }
        if (running == null || !running.running) {
            lastToastPid = null
        }
    }

    // A new error is shown at once. When the error clears, its text is held for 180 ms more, so
    // the panel begins its exit animation still showing the message.
    LaunchedEffect(screenError) {
        if (screenError != null) {
            displayedError = screenError
        } else {
            delay(180)
            displayedError = null
        }
    }

    Box(Modifier.fillMaxSize()) {
        // The onboarding flag in the saved config gates the whole main layout; saveConfig flipping
        // it switches views on the next config emission.
        if (!config.onboardingComplete) {
            ScrollablePage(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                maxContentWidth = 760.dp,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Both callbacks mark onboarding complete. Skipping also starts the background
                // prewarm.
                OnboardingScreen(
                    service = service,
                    onStart = {
                        service.saveConfig(config.copy(onboardingComplete = true))
                    },
                    onSkipMinecraft = {
                        service.saveConfig(config.copy(onboardingComplete = true))
                        service.startBackgroundPrewarm()
                    },
                )
            }
        } else {
            Row(modifier = Modifier.fillMaxSize()) {
                SidebarNav(
                    tab = tab,
                    onSelect = ::selectTab,
                    uiScale = ui.contentFontScale,
                    config = ui,
                    accountLabel = activeAccount?.username,
                    accountUsesMcProfile = activeAccount?.type == AccountType.HORIZON,
                    modifier = Modifier.fillMaxHeight(),
                )
                Box(Modifier.fillMaxSize().padding(start = 24.dp, end = 20.dp)) {
                    Box(Modifier.fillMaxSize()) {
                        // One lambda serves both the animated and the static path, so each tab is
                        // built the same way. Only Home and Settings are wrapped in ScrollablePage
                        // here.
                        val tabContent: @Composable (NavTab) -> Unit = { activeTab ->
                            when (activeTab) {
                                NavTab.Home -> ScrollablePage(
                                    modifier = Modifier.fillMaxSize(),
                                ) {
                                    HomeScreen(
                                        service = service,
                                        onSignIn = { selectTab(NavTab.Account) },
                                        onChoosePack = { selectTab(NavTab.Packs) },
                                        onBanner = { selectTab(NavTab.Logs) },
                                    )
                                }
                                NavTab.Packs -> PacksScreen(
                                    service = service,
                                    onOpenAccount = { selectTab(NavTab.Account) },
                                    modifier = Modifier.fillMaxSize(),
                                )
                                NavTab.Logs -> LogsScreen(
                                    service = service,
                                    modifier = Modifier.fillMaxSize(),
                                )
                                NavTab.Account -> AccountScreen(
                                    service = service,
                                    modifier = Modifier.fillMaxSize(),
                                )
                                NavTab.Settings -> ScrollablePage(
                                    modifier = Modifier.fillMaxSize(),
                                    maxContentWidth = 920.dp,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    SettingsScreen(service = service)
                                }
                            }
                        }
                        // With motion off, the page swaps immediately and no AnimatedContent is
                        // created.
                        if (animationsOn) {
                            AnimatedContent(
                                targetState = tab,
                                modifier = Modifier.fillMaxSize(),
                                transitionSpec = { tabTransition(transitionMs) },
                                label = "nav_tab",
                            ) { activeTab ->
                                tabContent(activeTab)
                            }
                        } else {
                            tabContent(tab)
                        }
                    }
                }
            }
        }

        // Toasts stay hidden while an error is shown. The launch toast alone is held back on the
        // Home tab, while notices and install toasts show on any tab. A zIndex of 90 keeps toasts
        // below the error panel at 100.
        AnimatedVisibility(
            visible = screenError == null && (
                uiNotice != null ||
                    installToast != null ||
                    (launchToast != null && tab != NavTab.Home)
                ),
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .widthIn(max = 380.dp)
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 18.dp)
                .zIndex(90f),
            enter = fadeIn(tween(200)) + slideInHorizontally(
                animationSpec = tween(320, easing = HfEasing.emphasized),
                initialOffsetX = { w -> w / 3 },
            ),
            exit = fadeOut(tween(160)) + slideOutHorizontally(
                animationSpec = tween(220, easing = FastOutSlowInEasing),
                targetOffsetX = { w -> w / 3 },
            ),
        ) {
            // Only one toast is drawn, chosen in the order notice, then launch, then install. Only
            // the visibility check looks at the tab, so on Home with both launch and install
            // toasts pending, the launch toast is the one drawn.
            when {
                uiNotice != null -> StatusToast(uiNotice!!.second, icon = HfIcons.refresh)
                launchToast != null -> StatusToast(launchToast!!, icon = HfIcons.playArrow)
                installToast != null -> StatusToast(installToast!!, icon = HfIcons.cloudDownload)
            }
        }

        AnimatedVisibility(
            visible = screenError != null,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 18.dp)
                .zIndex(100f),
            enter = fadeIn(tween(200)) + slideInVertically(
                animationSpec = tween(280, easing = FastOutSlowInEasing),
                initialOffsetY = { h -> h / 2 },
            ),
            exit = fadeOut(tween(160)) + slideOutVertically(
                animationSpec = tween(220, easing = FastOutSlowInEasing),
                targetOffsetY = { h -> h / 2 },
            ),
        ) {
            // The panel reads displayedError, not screenError, so it still has content during the
            // exit animation. Closing calls clearError, and the diagnostics action copies the
            // service's report to the clipboard.
            displayedError?.let { message ->
                val onDismiss: () -> Unit = { service.clearError() }
                ErrorPanel(
                    report = message,
                    logsUrl = logsDirectoryPath,
                    onClose = onDismiss,
                    onDiagnostics = { ClipboardUtil.copyToClipboard(service.buildDiagnosticsReport()) },
                )
            }
        }
    }
}
