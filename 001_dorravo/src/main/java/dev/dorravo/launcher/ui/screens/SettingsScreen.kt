/*
 * Shows the launcher's settings page, with editable drafts of the launch, download, UI,
 * game-server and storage settings taken from the service's config flow. Controls in the four tabs
 * write only into these MutableState drafts, which are passed down as parameters. A keyed
 * LaunchedEffect waits 400 ms after the last change and, if any draft differs from the stored
 * values, persistSettings copies all drafts into one config and hands it to service.saveConfig.
 * The UI draft follows its own rules: it is not rebuilt on config reloads, and lastPersistedUi
 * records the UI last written so that incoming UI config is adopted only when no UI edit is
 * pending. Some controls skip the delay: releasing the RAM slider and toggling liquid glass save
 * at once, and background and liquid glass edits are previewed through service.previewUi before
 * saving.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.launch.LaunchMode
import dev.dorravo.launcher.launch.LaunchSettings
import dev.dorravo.launcher.ui.components.HfIcons
import dev.dorravo.launcher.ui.components.HfTabItem
import dev.dorravo.launcher.ui.components.HfTabs
import dev.dorravo.launcher.ui.components.SettingsGroup
import dev.dorravo.launcher.ui.components.SettingsPageHeader
import dev.dorravo.launcher.ui.i18n.appStrings
import kotlinx.coroutines.delay
import dev.dorravo.launcher.ui.theme.hfMuted
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import dev.dorravo.launcher.browser.ClipboardUtil
import dev.dorravo.launcher.browser.DesktopFiles
import dev.dorravo.launcher.config.GameServerConfig
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.config.UiConfig
import dev.dorravo.launcher.launch.LauncherWindowBehavior
import dev.dorravo.launcher.system.LaunchPreset
import dev.dorravo.launcher.system.PresetTier
import dev.dorravo.launcher.system.SystemProfile
import dev.dorravo.launcher.system.SystemProfileCache
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.HfFilterChip
import dev.dorravo.launcher.ui.components.SettingsBackgroundSection
import dev.dorravo.launcher.ui.components.SettingsCompactSliderRow
import dev.dorravo.launcher.ui.components.SettingsCompactToggleRow
import dev.dorravo.launcher.ui.components.SettingsExpandableHeader
import dev.dorravo.launcher.ui.components.SettingsGroupDivider
import dev.dorravo.launcher.ui.components.SettingsLiquidGlassSection
import dev.dorravo.launcher.ui.components.SettingsPresetChips
import dev.dorravo.launcher.ui.i18n.AppLocale
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.theme.HfColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Selected settings tab, kept across visits to the settings page.
private var lastSettingsTab = 0

// Settings page: keeps editable copies of each settings group, saves them shortly after
// an edit and shows them in tabs.
@Composable
fun SettingsScreen(service: LauncherService) {
    // Every recomposition reads the newest config from this state; drafts keyed on config below
    // are rebuilt whenever the config value changes, which discards unsaved edits in those groups.
    val configState = service.config.collectAsState()
    // A null value means no update is known, and the update group further down is then not shown
    // at all.
    val updateState = service.launcherUpdate.collectAsState()
    val strings = appStrings()
    val config = configState.value
    // Keyed on config, so after a stored config reaches the flow the draft starts again from
    // config.launch and isDirty no longer sees a launch difference.
    val launchState = remember(config) { mutableStateOf(config.launch) }
    // A stored parallelism of 0 or less counts as unset, and effectiveParallelism() supplies the
    // shown value; isDirty repeats this fallback so an untouched slider does not count as an edit.
    // Example: stored 0 with an effective value of 6 shows 6; stored 8 shows 8.
    val initParallelism = if (config.download.parallelism > 0) {
        config.download.parallelism
    } else {
        config.effectiveParallelism()
    }
    val parallelism = remember(config) { mutableStateOf(initParallelism.toFloat()) }
    // Held as a Float for the slider; the system tab shows 0 or below as unlimited, and
    // persistSettings truncates it back to whole Mbps.
    val bandwidth = remember(config) { mutableStateOf(config.download.bandwidthLimitMbps.toFloat()) }
    
    // Not keyed on the config: UI edits survive config reloads and are synced by the effect below
    val uiState = remember { mutableStateOf(config.ui) }
    // UI value last known to match what was saved; isDirty and the config.ui effect compare
    // uiState with this rather than with config.ui to tell whether UI edits are pending.
    val lastPersistedUi = remember { mutableStateOf(config.ui) }

    val gameServer = remember(config) { mutableStateOf(config.gameServer) }
    // A null stored directory is shown as the default path string so the field is never empty;
    // persistSettings turns the default path back into null, as does javaPath below.
    val metaPath = remember(config) { mutableStateOf(config.storage.minecraftMetaDir ?: service.defaultMetaDir().toString()) }
    val javaPath = remember(config) { mutableStateOf(config.storage.javaInstallDir ?: service.defaultJavaInstallDir().toString()) }
    // Not keyed, so the manual JVM switch keeps its position across config reloads; it only takes
    // its first value from the launch mode.
    val modeState = remember { mutableStateOf(launchState.value.mode == LaunchMode.ADVANCED) }
    // Drives the saved notice; persistSettings sets it to true and clears it again two seconds
    // later.
    val savedVisible = remember { mutableStateOf(false) }
    val testingUpdate = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Resolved once for the life of this composition; it feeds the header, the AUTO RAM hint and
    // the preset RAM bounds.
    val profile = remember { SystemProfileCache.resolveProfile() }
    val defaultMeta = remember { service.defaultMetaDir().toString() }
    val defaultJava = remember { service.defaultJavaInstallDir().toString() }

    // Recomputed only when one of the keys changes, by comparing each draft with its stored value:
    // parallelism uses the same fallback as the draft, bandwidth and parallelism compare truncated
    // integers (a slider at 12.7 equals a stored 12), storage paths compare against
    // stored-or-default, and the UI draft compares against lastPersistedUi.
    val isDirty = remember(
        launchState.value,
        parallelism.value,
        bandwidth.value,
        uiState.value,
        lastPersistedUi.value,
        gameServer.value,
        metaPath.value,
        javaPath.value,
        config,
    ) {
        launchState.value != config.launch ||
            parallelism.value.toInt() != (if (config.download.parallelism > 0) {
                config.download.parallelism
            } else {
                config.effectiveParallelism()
            }) ||
            bandwidth.value.toInt() != config.download.bandwidthLimitMbps ||
            uiState.value != lastPersistedUi.value ||
            gameServer.value != config.gameServer ||
            metaPath.value != (config.storage.minecraftMetaDir ?: defaultMeta) ||
            javaPath.value != (config.storage.javaInstallDir ?: defaultJava)
    }

    LaunchedEffect(config.ui) { // Adopt the stored UI config unless there are unsaved UI edits
        if (uiState.value != configState.value.ui) {
            // Adopt only when the draft still equals what was last saved. Example: the UI config
            // changes elsewhere while the draft is untouched, so both states take the new value;
            // if the user had edited the draft, both stay as they are and the next save writes the
            // draft over the incoming UI.
            if (uiState.value == lastPersistedUi.value) {
                uiState.value = configState.value.ui
                lastPersistedUi.value = configState.value.ui
            }
        }
    }

    // Debounce: any change to a listed key cancels the running effect, and with it its pending
    // delay, and starts a new one, so a save only happens once 400 ms pass without a change to
    // these keys.
    LaunchedEffect(
        uiState.value,
        gameServer.value,
        parallelism.value,
        bandwidth.value,
        metaPath.value,
        javaPath.value,
        launchState.value.preset,
        launchState.value.ramMinMb,
        launchState.value.ramMaxMb,
        launchState.value.fullscreen,
        launchState.value.keepLauncherOpen,
        launchState.value.autoCloseOnExit,
        launchState.value.backgroundPrewarm,
        launchState.value.mode,
        launchState.value.jvmArgs,
        launchState.value.customJvmEdited,
        uiState.value.liquidGlassMode,
        uiState.value.background,
        uiState.value.liquidGlass,
    ) {
        delay(400)
        // This is the isDirty value computed in the composition that started the effect; if the
        // edits were undone back to the stored values, nothing is saved.
        if (isDirty) {
            persistSettings(
                service,
                scope,
                configState,
                launchState,
                parallelism,
                bandwidth,
                uiState,
                gameServer,
                metaPath,
                defaultMeta,
                javaPath,
                defaultJava,
                lastPersistedUi,
                savedVisible,
            )
        }
    }

    // Starts from the file-level lastSettingsTab, so coming back to the page reopens the tab that
    // was last selected.
    val tabState = remember { mutableStateOf(lastSettingsTab) }
    val launch = launchState.value
    // The range that the launch settings resolve to for this machine; it appears only in the AUTO
    // preset hint.
    val (ramMin, ramMax) = launch.effectiveRam(profile)
    // Passed to SettingsBlock as ramMinMb, i.e. the lower end of the RAM slider; the upper end is
    // then at least 512 MB above it.
    val maxRam = 512f
    // Heap size recommended for this profile; it becomes the slider's upper end when it is above
    // 1024 MB.
    val recommended = LaunchSettings.recommendedHeapMb(profile)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                SettingsPageHeader(
                    title = strings.settingsTitle,
                    subtitle = strings.settingsSystemSubtitle(
                        profile.totalRamGb,
                        profile.cpuCores,
                        profile.detectedTier.label(strings),
                    ),
                )
            }
            // The saved and unsaved notices never show together: the unsaved text below is hidden
            // while the saved notice is visible.
            AnimatedVisibility(visible = savedVisible.value) {
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = HfIcons.check,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Text(
                        strings.settingsSaved,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            AnimatedVisibility(visible = isDirty && !savedVisible.value) {
                Text(
                    strings.settingsUnsavedChanges,
                    style = MaterialTheme.typography.bodySmall,
                    color = hfMuted(),
                )
            }
        }

        // Shown only while the service reports an update, with the remote version taken from that
        // update.
        updateState.value?.let { update ->
            SettingsGroup(
                title = strings.settingsLauncherUpdateGroup,
            ) {
                Text(
                    strings.launcherUpdateCurrentVersion("v3.3.2"),
                    style = MaterialTheme.typography.bodySmall,
                    color = hfMuted(),
                )
                Text(
                    strings.launcherUpdateAvailable(update.remoteVersion),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // The list order must match the indices in the when below: 0 game, 1 appearance, 2
        // accessibility, 3 system.
        val tabs = listOf(
            HfTabItem(strings.settingsTabGame, HfIcons.playArrow),
            HfTabItem(strings.settingsTabAppearance, HfIcons.palette),
            HfTabItem(strings.accessibilityTitle, HfIcons.person),
            HfTabItem(strings.settingsTabSystem, HfIcons.terminal),
        )
        // The selection goes into both the local state, for this visit, and lastSettingsTab, for
        // the next visit.
        HfTabs(
            items = tabs,
            selectedIndex = tabState.value,
            onSelect = {
                tabState.value = it
                lastSettingsTab = it
            },
        )

        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Index 3, and any other index outside 0 to 2, opens the system tab.
            when (tabState.value) {
                0 -> launchTabContent(
                    strings = strings,
                    launchState = launchState,
                    profile = profile,
                    ramMin = ramMin,
                    ramMax = ramMax,
                    maxRam = maxRam,
                    recommended = recommended,
                    service = service,
                    configState = configState,
                    parallelism = parallelism,
                    bandwidth = bandwidth,
                    gameServer = gameServer,
                    metaPath = metaPath,
                    javaPath = javaPath,
                    scope = scope,
                    uiState = uiState,
                    defaultMeta = defaultMeta,
                    defaultJava = defaultJava,
                    lastPersistedUi = lastPersistedUi,
                    savedVisible = savedVisible,
                    modeState = modeState,
                )
                1 -> appearanceTabContent(
                    strings = strings,
                    uiState = uiState,
                    service = service,
                    configState = configState,
                    launchState = launchState,
                    parallelism = parallelism,
                    bandwidth = bandwidth,
                    gameServer = gameServer,
                    metaPath = metaPath,
                    javaPath = javaPath,
                    scope = scope,
                    defaultMeta = defaultMeta,
                    defaultJava = defaultJava,
                    lastPersistedUi = lastPersistedUi,
                    savedVisible = savedVisible,
                )
                2 -> accessibilityTabContent(
                    strings = strings,
                    uiState = uiState,
                )
                else -> systemTabContent(
                    strings = strings,
                    service = service,
                    defaultJava = defaultJava,
                    javaPath = javaPath,
                    defaultMeta = defaultMeta,
                    metaPath = metaPath,
                    parallelism = parallelism,
                    configState = configState,
                    launchState = launchState,
                    bandwidth = bandwidth,
                    gameServer = gameServer,
                    scope = scope,
                    uiState = uiState,
                    lastPersistedUi = lastPersistedUi,
                    savedVisible = savedVisible,
                    testingUpdate = testingUpdate,
                )
            }
        }
        
        // Version footer
        Text(
            text = "Northwind Launcher v3.3.2",
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            style = MaterialTheme.typography.labelSmall,
            color = hfMuted().copy(alpha = 0.7f),
        )
    }
}

/**
 * The when covers every tier, so adding a tier needs a new branch and label here.
 */
private fun PresetTier.label(strings: AppStrings): String = when (this) {
    PresetTier.MINIMAL -> strings.presetTierMinimal
    PresetTier.BALANCED -> strings.presetTierBalanced
    PresetTier.PERFORMANCE -> strings.presetTierPerformance
    PresetTier.MAX -> strings.presetTierMax
}

// Saves every settings group into the config; storage paths equal to the defaults are stored as null.
private fun persistSettings(
    service: LauncherService,
    scope: CoroutineScope,
    configState: State<LauncherConfig>,
    launchState: MutableState<LaunchSettings>,
    parallelism: MutableState<Float>,
    bandwidth: MutableState<Float>,
    uiState: MutableState<UiConfig>,
    gameServer: MutableState<GameServerConfig>,
    metaPath: MutableState<String>,
    defaultMeta: String,
    javaPath: MutableState<String>,
    defaultJava: String,
    lastPersistedUi: MutableState<UiConfig>,
    savedVisible: MutableState<Boolean>,
) {
    // The config is read at call time, so every field not edited on this page is kept from the
    // newest stored config; only launch, the two download values, ui, gameServer and the two
    // storage directories are replaced. Slider floats are truncated, so a parallelism of 7.9 is
    // stored as 7.
    val config = configState.value
    service.saveConfig(
        config.copy(
            launch = launchState.value,
            download = config.download.copy(
                parallelism = parallelism.value.toInt(),
                bandwidthLimitMbps = bandwidth.value.toInt(),
            ),
            ui = uiState.value,
            gameServer = gameServer.value,
            storage = config.storage.copy(
                minecraftMetaDir = metaPath.value.takeIf { it.isNotBlank() && it != defaultMeta },
                javaInstallDir = javaPath.value.takeIf { it.isNotBlank() && it != defaultJava },
            ),
        ),
    )
    // Marks the saved UI as persisted, so isDirty stops counting it and the config.ui effect may
    // again adopt incoming UI changes.
    lastPersistedUi.value = uiState.value
    savedVisible.value = true
    // Hide the "saved" notice again after two seconds.
    scope.launch {
        delay(2000L)
        savedVisible.value = false
    }
}

/**
 * Sets the draft and pushes it to the service as a preview, so the look changes at once; saving is
 * left to the debounce effect or to the caller.
 */
private fun applyUiDraft(service: LauncherService, state: MutableState<UiConfig>, ui: UiConfig) {
    state.value = ui
    service.previewUi(ui)
}

/**
 * Writes the draft and saves at once instead of waiting for the debounce; state is passed to
 * persistSettings as the UI draft, so the new UI value is part of this save.
 */
private fun applyUiDraftAndPersist(
    service: LauncherService,
    state: MutableState<UiConfig>,
    scope: CoroutineScope,
    configState: State<LauncherConfig>,
    launchState: MutableState<LaunchSettings>,
    parallelism: MutableState<Float>,
    bandwidth: MutableState<Float>,
    gameServer: MutableState<GameServerConfig>,
    metaPath: MutableState<String>,
    defaultMeta: String,
    javaPath: MutableState<String>,
    defaultJava: String,
    lastPersistedUi: MutableState<UiConfig>,
    savedVisible: MutableState<Boolean>,
    ui: UiConfig,
) {
    applyUiDraft(service, state, ui)
    persistSettings(
        service, scope, configState, launchState, parallelism, bandwidth, state, gameServer,
        metaPath, defaultMeta, javaPath, defaultJava, lastPersistedUi, savedVisible,
    )
}

// Game tab: preset, RAM, fullscreen, auto-connect, window behaviour, prewarm and JVM arguments.
@Composable
private fun launchTabContent(
    strings: AppStrings,
    launchState: MutableState<LaunchSettings>,
    profile: SystemProfile,
    ramMin: Int,
    ramMax: Int,
    maxRam: Float,
    recommended: Int,
    service: LauncherService,
    configState: State<LauncherConfig>,
    parallelism: MutableState<Float>,
    bandwidth: MutableState<Float>,
    gameServer: MutableState<GameServerConfig>,
    metaPath: MutableState<String>,
    javaPath: MutableState<String>,
    scope: CoroutineScope,
    uiState: MutableState<UiConfig>,
    defaultMeta: String,
    defaultJava: String,
    lastPersistedUi: MutableState<UiConfig>,
    savedVisible: MutableState<Boolean>,
    modeState: MutableState<Boolean>,
) {
    // A snapshot for this composition; the callbacks below read launchState.value again so they
    // always build on the latest draft.
    val launch = launchState.value
    // Not keyed, so the JVM section starts expanded only if advanced mode was on when this tab
    // first appeared, and later keeps whatever the user chose.
    val jvmArgsExpanded = remember { mutableStateOf(launch.mode == LaunchMode.ADVANCED) }
    // Saves right away; it is used when the RAM slider is released, not for every step of the
    // drag.
    val persist = {
        persistSettings(
            service, scope, configState, launchState, parallelism, bandwidth, uiState, gameServer,
            metaPath, defaultMeta, javaPath, defaultJava, lastPersistedUi, savedVisible,
        )
    }
    SettingsGroup(title = strings.settingsLaunchGroup) {
        SettingsBlock(
            strings = strings,
            preset = launch.preset,
            ramMaxMb = launch.ramMaxMb,
            ramMinMb = maxRam,
            ramMaxSliderMb = recommended.toFloat().coerceAtLeast(maxRam + 512f),
            autoRamMb = ramMin,
            autoRamMaxMb = ramMax,
            fullscreen = launch.fullscreen,
            backgroundPrewarm = launch.backgroundPrewarm,
            autoConnect = gameServer.value.autoConnect,
            serverAddress = gameServer.value.address(),
            windowBehavior = launch.windowBehavior,
            jvmArgsExpandedState = jvmArgsExpanded,
            onPresetChange = { preset ->
                launchState.value = if (preset == LaunchPreset.AUTO) {
                    // AUTO records the detected tier and keeps the RAM numbers as they are; the
                    // AUTO hint shows the range from effectiveRam instead.
                    launchState.value.copy(preset = preset, detectedTier = profile.detectedTier)
                } else {
                    // A fixed preset brings its own RAM range.
                    val (minMb, maxMb) = LaunchSettings.ramBoundsFor(preset, profile)
                    launchState.value.copy(preset = preset, ramMinMb = minMb, ramMaxMb = maxMb)
                }
            },
            onRamChange = { value ->
                val maxMb = value.toInt()
                launchState.value = launchState.value.copy(
                    ramMinMb = launchState.value.ramMinMb.coerceAtMost(maxMb),
                    ramMaxMb = maxMb,
                )
            },
            onFullscreenChange = { launchState.value = launchState.value.copy(fullscreen = it) },
            onPrewarmChange = { launchState.value = launchState.value.copy(backgroundPrewarm = it) },
            onAutoConnectChange = { gameServer.value = gameServer.value.copy(autoConnect = it) },
            onWindowBehaviorChange = { launchState.value = launchState.value.withWindowBehavior(it) },
            onResetRecommendedRam = {
                val (minMb, maxMb) = LaunchSettings.ramBoundsFor(launchState.value.preset, profile)
                launchState.value = launchState.value.copy(ramMinMb = minMb, ramMaxMb = maxMb)
            },
            onCtaClick = persist,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The switch updates both modeState, which survives config reloads, and the mode
                // stored in the launch draft.
                SettingsCompactToggleRow(
                    title = strings.settingsManualJvmArgs,
                    hint = strings.settingsManualJvmHint,
                    checked = modeState.value,
                    onCheckedChange = { enabled ->
                        modeState.value = enabled
                        launchState.value = launchState.value.copy(
                            mode = if (enabled) LaunchMode.ADVANCED else LaunchMode.NORMAL,
                        )
                    },
                )
                if (modeState.value) {
                    // The field keeps what was typed; the split list is what is stored.
                    var jvmText by remember { mutableStateOf(launchState.value.jvmArgs.joinToString(" ")) }
                    OutlinedTextField(
                        value = jvmText,
                        onValueChange = { text ->
                            jvmText = text
                            // Arguments are separated by spaces; empty pieces are dropped.
                            launchState.value = launchState.value.copy(
                                jvmArgs = text.split(" ").filter { it.isNotBlank() },
                                customJvmEdited = true,
                            )
                        },
                        label = { Text(strings.settingsAdditionalJvm) },
                        supportingText = { Text(strings.settingsAdditionalJvmHint) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

// Appearance tab: interface toggles and language, background, liquid glass.
@Composable
private fun appearanceTabContent(
    strings: AppStrings,
    uiState: MutableState<UiConfig>,
    service: LauncherService,
    configState: State<LauncherConfig>,
    launchState: MutableState<LaunchSettings>,
    parallelism: MutableState<Float>,
    bandwidth: MutableState<Float>,
    gameServer: MutableState<GameServerConfig>,
    metaPath: MutableState<String>,
    javaPath: MutableState<String>,
    scope: CoroutineScope,
    defaultMeta: String,
    defaultJava: String,
    lastPersistedUi: MutableState<UiConfig>,
    savedVisible: MutableState<Boolean>,
) {
    // Three groups; only the liquid glass section gets the extra draft states, because its toggle
    // saves the whole settings page at once.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SettingsGroup(title = strings.settingsUiGroup) {
            AppearanceTogglesSection(strings, uiState)
        }
        SettingsGroup(title = strings.backgroundGroup) {
            BackgroundSection(service, strings, uiState)
        }
        SettingsGroup(title = strings.liquidGlassGroup) {
            LiquidGlassSection(
                service, strings, uiState, scope, configState,
                launchState, parallelism, bandwidth, gameServer, metaPath,
                defaultMeta, javaPath, defaultJava, lastPersistedUi, savedVisible,
            )
        }
    }
}

@Composable
private fun accessibilityTabContent(
    strings: AppStrings,
    uiState: MutableState<UiConfig>,
) {
    // Accessibility options edit only the UI draft and are saved by the debounce effect, since
    // uiState is one of its keys.
    SettingsGroup(title = strings.accessibilityTitle) {
        settingsDisplayContent(strings, uiState)
    }
}

// System tab: Java versions and folders, downloads, logs and diagnostics.
@Composable
private fun systemTabContent(
    strings: AppStrings,
    service: LauncherService,
    defaultJava: String,
    javaPath: MutableState<String>,
    defaultMeta: String,
    metaPath: MutableState<String>,
    parallelism: MutableState<Float>,
    configState: State<LauncherConfig>,
    launchState: MutableState<LaunchSettings>,
    bandwidth: MutableState<Float>,
    gameServer: MutableState<GameServerConfig>,
    scope: CoroutineScope,
    uiState: MutableState<UiConfig>,
    lastPersistedUi: MutableState<UiConfig>,
    savedVisible: MutableState<Boolean>,
    testingUpdate: MutableState<Boolean>,
) {
    // Turns the button label into the copied text after the first copy; it returns to the first
    // label only when this tab content is composed again.
    val copied = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SettingsGroup(title = strings.settingsJavaVersionsGroup) {
            // Picking a listed path or browsing sets only the path draft; pickDirectory returning
            // null, e.g. when the dialog is cancelled, leaves the path unchanged.
            SettingsJavaVersionsSection(
                service = service,
                strings = strings,
                javaInstallPath = javaPath.value,
                defaultJavaInstallPath = defaultJava,
                onPickJavaInstallPath = { javaPath.value = it },
                onBrowseJavaInstallPath = {
                    DesktopFiles.pickDirectory(strings.settingsJavaInstallPath)?.let { javaPath.value = it }
                },
                minecraftMetaPath = metaPath.value,
                defaultMinecraftMetaPath = defaultMeta,
                onPickMinecraftMetaPath = { metaPath.value = it },
                onBrowseMinecraftMetaPath = {
                    DesktopFiles.pickDirectory(strings.settingsMinecraftMeta)?.let { metaPath.value = it }
                },
            )
        }
        SettingsGroup(title = strings.settingsDownloadsGroup) {
            // 14 steps between 1 and 16 give 16 positions, one per whole number of parallel
            // downloads.
            SettingsCompactSliderRow(
                title = strings.settingsParallelism,
                valueLabel = parallelism.value.toInt().toString(),
                value = parallelism.value,
                onValueChange = { parallelism.value = it },
                valueRange = 1f..16f,
                steps = 14,
            )
            SettingsGroupDivider()
            // 20 steps over 0 to 100 give positions 5 Mbps apart; 0 is labelled as unlimited.
            SettingsCompactSliderRow(
                title = strings.settingsBandwidthTitle,
                valueLabel = if (bandwidth.value <= 0f) strings.settingsBandwidthUnlimited else strings.settingsBandwidthLimit(bandwidth.value.toInt()),
                value = bandwidth.value,
                onValueChange = { bandwidth.value = it },
                valueRange = 0f..100f,
                steps = 20,
            )
            SettingsGroupDivider()
            GhostButton(strings.settingsOpenLogs, { DesktopFiles.openFolder(service.logsDirectoryPath()) })
            GhostButton(
                if (copied.value) strings.diagnosticsCopied else strings.copyDiagnostics,
                {
                    // Builds the diagnostics report when clicked and puts it on the clipboard,
                    // then switches the label.
                    ClipboardUtil.copyToClipboard(service.buildDiagnosticsReport())
                    copied.value = true
                },
            )
        }
    }
}

/**
 * Settings block: launch preset, RAM, fullscreen, auto-connect, launcher window
 * behaviour, background prewarm and the collapsible JVM arguments section.
 *
 * `onCtaClick` persists the settings once the RAM slider is released.
 */
@Composable
private fun SettingsBlock(
    strings: AppStrings,
    preset: LaunchPreset,
    ramMaxMb: Int,
    ramMinMb: Float,
    ramMaxSliderMb: Float,
    autoRamMb: Int,
    autoRamMaxMb: Int,
    fullscreen: Boolean,
    backgroundPrewarm: Boolean,
    autoConnect: Boolean,
    serverAddress: String,
    windowBehavior: LauncherWindowBehavior,
    jvmArgsExpandedState: MutableState<Boolean>,
    onPresetChange: (LaunchPreset) -> Unit,
    onRamChange: (Float) -> Unit,
    onFullscreenChange: (Boolean) -> Unit,
    onPrewarmChange: (Boolean) -> Unit,
    onAutoConnectChange: (Boolean) -> Unit,
    onWindowBehaviorChange: (LauncherWindowBehavior) -> Unit,
    onResetRecommendedRam: () -> Unit,
    onCtaClick: () -> Unit,
    jvmArgsContent: @Composable AnimatedVisibilityScope.() -> Unit,
) {
    // Delegates to the caller's state, so whether the JVM section is open survives the
    // recompositions of this block.
    var jvmArgsExpanded by jvmArgsExpandedState

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsPresetChips(
            selected = preset,
            onSelect = onPresetChange,
        )

        // With AUTO the RAM is not set by hand: the slider and the reset button are replaced by a
        // hint with the auto range.
        val isAuto = preset == LaunchPreset.AUTO
        if (isAuto) {
            // The AUTO preset manages RAM itself: only a hint is shown, no slider.
            Text(
                text = strings.settingsRamAuto(autoRamMb, autoRamMaxMb),
                color = hfMuted(),
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            SettingsCompactSliderRow(
                label = strings.maxRamLabel,
                valueLabel = "${ramMaxMb} MB",
                value = ramMaxMb.toFloat().coerceIn(ramMinMb, ramMaxSliderMb),
                onValueChange = onRamChange,
                valueRange = ramMinMb..ramMaxSliderMb,
                steps = ((ramMaxSliderMb - ramMinMb) / 512f).toInt().coerceAtMost(20),
                onValueChangeFinished = onCtaClick,
            )
            GhostButton(text = strings.settingsResetRecommendedRam, onClick = onResetRecommendedRam)
        }

        SettingsGroupDivider()
        SettingsCompactToggleRow(
            title = strings.settingsFullscreen,
            checked = fullscreen,
            onCheckedChange = onFullscreenChange,
        )

        SettingsGroupDivider()
        val autoConnectHint =
            if (autoConnect) {
                strings.settingsAutoConnectHint(serverAddress)
            } else {
                strings.settingsAutoConnectOffHint
            }
        SettingsCompactToggleRow(
            title = strings.settingsAutoConnect,
            hint = autoConnectHint,
            checked = autoConnect,
            onCheckedChange = onAutoConnectChange,
        )

        SettingsGroupDivider()
        Text(
            text = strings.settingsWindowBehavior,
            color = HfColors.text,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(top = 8.dp),
        )
        Text(
            text = strings.settingsWindowBehaviorHint,
            color = HfColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 6.dp)
                    .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per window behaviour entry; the when has a branch for every entry, so a new
            // entry needs a label here.
            LauncherWindowBehavior.entries.forEach { option ->
                HfFilterChip(
                    label =
                        when (option) {
                            LauncherWindowBehavior.KEEP_OPEN -> strings.settingsWindowKeepOpen
                            LauncherWindowBehavior.CLOSE_ON_LAUNCH -> strings.settingsWindowCloseOnLaunch
                            LauncherWindowBehavior.CLOSE_ON_EXIT -> strings.settingsWindowCloseOnExit
                        },
                    selected = windowBehavior == option,
                    onClick = { onWindowBehaviorChange(option) },
                )
            }
        }

        SettingsGroupDivider()
        SettingsCompactToggleRow(
            title = strings.settingsBackgroundPrewarm,
            hint = strings.settingsBackgroundPrewarmHint,
            checked = backgroundPrewarm,
            onCheckedChange = onPrewarmChange,
        )

        SettingsGroupDivider()
        // Clicking the header flips the shared expanded state, which AnimatedVisibility below
        // follows.
        SettingsExpandableHeader(
            title = strings.settingsJvmArgs,
            expanded = jvmArgsExpanded,
            onClick = { jvmArgsExpanded = !jvmArgsExpanded },
        )
        AnimatedVisibility(
            visible = jvmArgsExpanded,
        ) {
            jvmArgsContent()
        }
    }
}

/**
 * Font scale runs from 0.85 to 1.45 with 5 steps, that is 7 positions 0.1 apart, and the label
 * shows it as a whole percentage, e.g. 0.85 as 85%. Each control writes a copy of the UI draft,
 * which the debounce effect then saves.
 */
@Composable
private fun ColumnScope.settingsDisplayContent(
    strings: AppStrings,
    state: MutableState<UiConfig>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        SettingsCompactSliderRow(
            label = strings.contentFontScale,
            valueLabel = "${(state.value.contentFontScale * 100).toInt()}%",
            value = state.value.contentFontScale.coerceIn(0.85f, 1.45f),
            onValueChange = { state.value = state.value.copy(contentFontScale = it) },
            valueRange = 0.85f..1.45f,
            steps = 5
        )
        SettingsGroupDivider()
        SettingsCompactToggleRow(
            label = strings.highContrast,
            hint = strings.highContrastHint,
            checked = state.value.highContrast,
            onChange = { state.value = state.value.copy(highContrast = it) }
        )
        SettingsGroupDivider()
        SettingsCompactToggleRow(
            label = strings.reduceMotion,
            hint = strings.reduceMotionHint,
            checked = state.value.reduceMotion,
            onChange = { state.value = state.value.copy(reduceMotion = it) }
        )
        // The transparent chrome option is hidden while liquid glass mode is on.
        if (!state.value.liquidGlassMode) {
            SettingsGroupDivider()
            SettingsCompactToggleRow(
                label = strings.transparentChrome,
                hint = strings.transparentChromeHint,
                checked = state.value.transparentChrome,
                onChange = {
                    state.value = state.value.copy(transparentChrome = it)
                }
            )
        }
        SettingsGroupDivider()
        SettingsCompactToggleRow(
            label = strings.avoidLinuxTiling,
            hint = strings.avoidLinuxTilingHint,
            checked = state.value.avoidLinuxTiling,
            onChange = {
                state.value = state.value.copy(avoidLinuxTiling = it)
            }
        )
    }
}

// Appearance toggles: animations switch and one chip per available language.
@Composable
private fun AppearanceTogglesSection(
    strings: AppStrings, state: MutableState<UiConfig>,
) {
    Column(
        modifier            = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsCompactToggleRow(
            title     = strings.animations,
            desc      = strings.animationsHint,
            checked   = state.value.animationsEnabled,
            onChanged = { state.value = state.value.copy(animationsEnabled = it) },
        )
        SettingsGroupDivider()
        Text(strings.language, color = hfMuted(), style = MaterialTheme.typography.labelMedium)
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment     = Alignment.Top,
        ) {
            // One equally weighted chip per AppLocale entry; a chip is selected when the draft's
            // locale string equals that entry's tag.
            for (loc in AppLocale.entries) {
                HfFilterChip(
                    label    = loc.label,
                    selected = state.value.locale == loc.tag,
                    onClick  = { state.value = state.value.copy(locale = loc.tag) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun BackgroundSection(
    service: LauncherService, strings: AppStrings, state: MutableState<UiConfig>,
) {
    // Background edits go through applyUiDraft, so they are previewed at once and then saved by
    // the debounce effect, which also lists the background as a key.
    SettingsBackgroundSection(
        config           = state.value.background,
        onChange         = { cfg ->
            applyUiDraft(service, state, state.value.copy(background = cfg))
        },
        strings = strings,
    )
}

// Toggling liquid glass is persisted right away; its detail settings only update the draft.
@Composable
private fun LiquidGlassSection(
    service: LauncherService, strings: AppStrings, state: MutableState<UiConfig>,
    scope: CoroutineScope,
    persistStatus: State<LauncherConfig>,
    persistA: MutableState<LaunchSettings>, persistB: MutableState<Float>, persistC: MutableState<Float>,
    persistD: MutableState<GameServerConfig>, persistE: MutableState<String>,
    persistLabel: String,
    persistF: MutableState<String>,
    persistMessage: String,
    persistG: MutableState<UiConfig>, persistH: MutableState<Boolean>,
) {
    // The persist parameters arrive in persistSettings order: config state, launch, parallelism,
    // bandwidth, game server, meta path, default meta, Java path, default Java, last persisted UI
    // and saved notice, and they are forwarded in that same order.
    Column(
        modifier            = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsCompactToggleRow(
            title     = strings.liquidGlass,
            desc      = strings.liquidGlassHint,
            checked   = state.value.liquidGlassMode,
            onChanged = { on ->
                applyUiDraftAndPersist(
                    service, state, scope, persistStatus,
                    persistA, persistB, persistC, persistD, persistE,
                    persistLabel, persistF, persistMessage, persistG, persistH,
                    state.value.copy(liquidGlassMode = on),
                )
            },
        )
        if (state.value.liquidGlassMode) {
            SettingsGroupDivider()
            // Detail changes go through LiquidGlassDraftUpdate, so they only preview and update
            // the draft; they are saved later by the debounce effect.
            SettingsLiquidGlassSection(
                config          = state.value,
                onConfigChange  = LiquidGlassDraftUpdate(service, state),
                strings = strings,
            )
        }
    }
}

/**
 * A function object that forwards each liquid glass config change to applyUiDraft for the given
 * draft; a new instance is created on every recomposition of LiquidGlassSection.
 */
private class LiquidGlassDraftUpdate(
    private val service: LauncherService,
    private val ui: MutableState<UiConfig>,
) : (UiConfig) -> Unit {
    override fun invoke(config: UiConfig) {
        applyUiDraft(service, ui, config)
    }
}
