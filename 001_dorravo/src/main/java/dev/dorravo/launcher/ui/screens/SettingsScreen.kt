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
import dev.dorravo.launcher.system.SystemProfileProvider
import dev.dorravo.launcher.ui.components.HfIcons
import dev.dorravo.launcher.ui.components.HfTabItem
import dev.dorravo.launcher.ui.components.HfTabs
import dev.dorravo.launcher.ui.components.SettingsGroup
import dev.dorravo.launcher.ui.components.SettingsPageHeader
import dev.dorravo.launcher.ui.i18n.appStrings
import kotlinx.coroutines.delay
import dev.dorravo.launcher.ui.theme.hfMuted

// Selected settings tab, kept across visits to the settings page.
private var lastSettingsTab = 0

// Settings page: keeps editable copies of each settings group, saves them shortly after
// an edit and shows them in tabs.
@Composable
fun SettingsScreen(service: LauncherService) {
    val configState = service.config.collectAsState()
    val updateState = service.launcherUpdate.collectAsState()
    val strings = appStrings()
    val config = configState.value
    val launchState = remember(config) { mutableStateOf(config.launch) }
    val initParallelism = if (config.download.parallelism > 0) {
        config.download.parallelism
    } else {
        config.effectiveParallelism()
    }
    val parallelism = remember(config) { mutableStateOf(initParallelism.toFloat()) }
    val bandwidth = remember(config) { mutableStateOf(config.download.bandwidthLimitMbps.toFloat()) }
    
    // Not keyed on the config: UI edits survive config reloads and are synced by the effect below
    val uiState = remember { mutableStateOf(config.ui) }
    val lastPersistedUi = remember { mutableStateOf(config.ui) }

    val gameServer = remember(config) { mutableStateOf(config.gameServer) }
    val metaPath = remember(config) { mutableStateOf(config.storage.minecraftMetaDir ?: service.defaultMetaDir().toString()) }
    val javaPath = remember(config) { mutableStateOf(config.storage.javaInstallDir ?: service.defaultJavaInstallDir().toString()) }
    val modeState = remember { mutableStateOf(launchState.value.mode == LaunchMode.ADVANCED) }
    val savedVisible = remember { mutableStateOf(false) }
    val testingUpdate = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val profile = remember { SystemProfileProvider.detected() ?: SystemProfileProvider.fallback() }
    val defaultMeta = remember { service.defaultMetaDir().toString() }
    val defaultJava = remember { service.defaultJavaInstallDir().toString() }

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
            if (uiState.value == lastPersistedUi.value) {
                uiState.value = configState.value.ui
                lastPersistedUi.value = configState.value.ui
            }
        }
    }

    LaunchedEffect(
        uiState.value,
        gameServer.value,
        parallelism.value,
        bandwidth.value,
        metaPath.value,
        javaPath.value,
        launchState.value.preset,
        launchState.value.fullscreen,
        launchState.value.keepLauncherOpen,
        launchState.value.autoCloseOnExit,
        launchState.value.backgroundPrewarm,
        launchState.value.mode,
        launchState.value.jvmArgs,
        launchState.value.customJvmEdited,
        uiState.value.liquidGlassMode,
        uiState.value.background,
        uiState.value.glassEffect,
    ) {
        delay(400)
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

    val tabState = remember { mutableStateOf(lastSettingsTab) }
    val launch = launchState.value
    val (ramMin, ramMax) = launch.effectiveRam(profile)
    val maxRam = 512f
    val recommended = LaunchSettings.effectiveRecommendedRam(profile)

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
                        label(profile.detectedTier, strings),
                    ),
                )
            }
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
                    strings.settingsAutoSaving,
                    style = MaterialTheme.typography.bodySmall,
                    color = hfMuted(),
                )
            }
        }

        updateState.value?.let { update ->
            SettingsGroup(
                title = strings.settingsLauncherUpdateGroup,
            ) {
                Text(
                    strings.settingsCurrentVersion("v3.3.2"),
                    style = MaterialTheme.typography.bodySmall,
                    color = hfMuted(),
                )
                Text(
                    strings.settingsLatestVersion(update.versionTag),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        val tabs = listOf(
            HfTabItem(strings.settingsTabGame, HfIcons.playArrow),
            HfTabItem(strings.settingsTabAppearance, HfIcons.palette),
            HfTabItem(strings.accessibilityTitle, HfIcons.person),
            HfTabItem(strings.settingsTabSystem, HfIcons.terminal),
        )
        HfTabs(
            tabs = tabs,
            selectedIndex = tabState.value,
            onSelectedChange = {
                tabState.value = it
                lastSettingsTab = it
            },
        )

        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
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
