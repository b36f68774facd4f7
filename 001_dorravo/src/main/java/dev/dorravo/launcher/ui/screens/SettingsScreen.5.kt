/*
 * Builds parts of the launcher's settings screen as composable sections that stack rows or groups
 * in columns. The sections take the screen's shared MutableState holders and read or write them
 * through helper accessors. Each control updates its state while it is used. The sliders then hand
 * the full set of current values to persistSettings, which uses the given CoroutineScope. A
 * file-level variable remembers the last chosen settings tab, outside of Compose state.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.browser.DesktopFiles
import dev.dorravo.launcher.browser.ClipboardUtil
import dev.dorravo.launcher.system.SystemProfile
import dev.dorravo.launcher.ui.components.SettingsActionRow
import dev.dorravo.launcher.ui.components.SettingsCompactSliderRow
import dev.dorravo.launcher.ui.components.SettingsGroup
import dev.dorravo.launcher.ui.components.SettingsGroupDivider
import dev.dorravo.launcher.ui.i18n.AppStrings
import kotlinx.coroutines.CoroutineScope

/**
 * Plain top-level variable, not Compose state, so writing it causes no recomposition. It lives for
 * the whole process and starts at tab 0.
 */
private var lastSettingsTab = 0

/**
 * Advanced settings: two sliders, an action that opens the logs folder and an action that copies
 * diagnostics. The column uses tighter 4dp padding and 2dp spacing than the 16dp spacing of the
 * sections below. Most parameters are not used directly and are only forwarded to persistSettings.
 */
@Composable
private fun ColumnScope.AdvancedSection(
    launchStrings: AppStrings,
    parallelism: MutableState<Float>,
    service: LauncherService,
    running: State<Boolean>,
    engineInstalled: MutableState<Boolean>,
    bandwidth: MutableState<Float>,
    storageDirectory: MutableState<String>,
    rememberSettings: MutableState<Boolean>,
    autoConnect: MutableState<Boolean>,
    cs: CoroutineScope,
    selectedServerId: MutableState<String>,
    selectedLanguage: String,
    selectedTheme: String,
    selectedProfile: MutableState<String>,
    selectedUi: MutableState<String>,
    copyingDiagnostics: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(4.dp, 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Dragging only calls setParallelism. persistSettings is passed as the finish callback, so
        // it is not wired to each value change. The label truncates the value, so 3.7 shows as
        // "3", while the slider gets the raw float across 1 to 16.
        SettingsCompactSliderRow(
            title = launchStrings.settingsParallelism,
            value = parallelismValue(parallelism).toInt().toString(),
            sliderValue = parallelismValue(parallelism),
            onValueChange = { value -> setParallelism(parallelism, value) },
            valueRange = 1f..16f,
            steps = 14,
            onValueChangeFinished = { persistSettings(service, cs, running, engineInstalled, parallelism, bandwidth, selectedServerId, storageDirectory, rememberSettings, selectedLanguage, autoConnect, selectedTheme, selectedProfile, selectedUi) },
        )
        SettingsGroupDivider()
        // A value of zero or less shows the unlimited text. Any other value is truncated for the
        // label, so 25.6 is shown through settingsBandwidthLimit(25). The finish callback sends
        // the same argument list to persistSettings as the parallelism slider.
        SettingsCompactSliderRow(
            title = launchStrings.settingsBandwidthTitle,
            value = if (bandwidthValue(bandwidth) <= 0f) launchStrings.settingsBandwidthUnlimited else launchStrings.settingsBandwidthLimit(bandwidthValue(bandwidth).toInt()),
            sliderValue = bandwidthValue(bandwidth),
            onValueChange = { value -> setBandwidthLimit(bandwidth, value) },
            valueRange = 0f..100f,
            steps = 20,
            onValueChangeFinished = { persistSettings(service, cs, running, engineInstalled, parallelism, bandwidth, selectedServerId, storageDirectory, rememberSettings, selectedLanguage, autoConnect, selectedTheme, selectedProfile, selectedUi) },
        )
        SettingsGroupDivider()
        // The folder path is asked from the service on each click, not captured when the row is
        // composed.
        SettingsActionRow(title = launchStrings.settingsOpenLogs, onClick = { DesktopFiles.openFolder(service.logsDirectoryPath()) })
        SettingsGroupDivider()
        // The click copies the report first and only then sets the flag, so the title switches to
        // the copied text. None of the code here sets the flag back to false.
        SettingsActionRow(
            title = if (diagnosticsCopied(copyingDiagnostics)) launchStrings.diagnosticsCopied else launchStrings.copyDiagnostics,
            onClick = {
                ClipboardUtil.copyToClipboard(service.buildDiagnosticsReport())
                setDiagnosticsCopied(copyingDiagnostics, true)
            },
        )
    }
}

/**
 * Applies the tab to the given state and also records it in lastSettingsTab. Both stay in step
 * only when tabs are changed through this function.
 */
private fun selectSettingsTab(state: MutableState<Int>, tab: Int) {
    setSettingsTab(state, tab)
    lastSettingsTab = tab
}

/**
 * Launch settings: a single titled group inside a 16dp-spaced column.
 */
@Composable
private fun LaunchSection(
    strings: AppStrings,
    parallelism: MutableState<Float>,
    profile: SystemProfile,
    profileIndex: Int,
    profileCount: Int,
    profileScale: Float,
    profileLimit: Float,
    service: LauncherService,
    running: State<Boolean>,
    engineInstalled: MutableState<Boolean>,
    bandwidth: MutableState<Float>,
    storageDirectory: MutableState<String>,
    rememberSettings: MutableState<Boolean>,
    autoConnect: MutableState<Boolean>,
    cs: CoroutineScope,
    selectedServerId: MutableState<String>,
    selectedLanguage: String,
    selectedTheme: String,
    selectedProfile: MutableState<String>,
    selectedUi: MutableState<String>,
    copyingDiagnostics: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SettingsGroup(title = strings.settingsLaunchGroup) {
            // Arguments are positional, and parallelism comes before profile and strings. This
            // order must match LaunchGroupContent's parameter list, because several neighbours
            // share a type and would not be caught if swapped.
            LaunchGroupContent(
                parallelism,
                profile,
                strings,
                profileIndex,
                profileCount,
                profileScale,
                profileLimit,
                service,
                running,
                engineInstalled,
                bandwidth,
                storageDirectory,
                rememberSettings,
                autoConnect,
                cs,
                selectedServerId,
                selectedLanguage,
                selectedTheme,
                selectedProfile,
                selectedUi,
                copyingDiagnostics,
            )
        }
    }
}

/**
 * Places the UI, background and liquid glass groups in that fixed order. Each group's content is
 * defined first as a composable lambda.
 */
@Composable
private fun SettingsGroupsSection(
    strings: AppStrings,
    selectedTab: MutableState<Int>,
    service: LauncherService,
    running: State<Boolean>,
    engineInstalled: MutableState<Boolean>,
    dataInstalled: MutableState<Boolean>,
    storageDirectory: MutableState<String>,
    rememberSettings: MutableState<Boolean>,
    autoConnect: MutableState<Boolean>,
    selectedServerId: MutableState<String>,
    cs: CoroutineScope,
    selectedLanguage: String,
    selectedTheme: String,
    selectedProfile: MutableState<String>,
    selectedUi: MutableState<String>,
) {
    // Each lambda captures the parameters of this call. They are invoked inside the SettingsGroup
    // content below, so they compose there, under their group titles.
    val uiGroup = @Composable {
        UiGroupContent(
            strings,
            selectedTab,
        )
    }

    val backgroundGroup = @Composable {
        BackgroundGroupContent(
            service,
            strings,
            selectedTab,
        )
    }

    val glassGroup = @Composable {
        LiquidGlassGroupContent(
            strings,
            service,
            running,
            engineInstalled,
            dataInstalled,
            storageDirectory,
            rememberSettings,
            autoConnect,
            selectedServerId,
            cs,
            selectedTab,
            selectedLanguage,
            selectedTheme,
            selectedProfile,
            selectedUi,
        )
    }
    // Spacing matches LaunchSection's 16dp, so the sections line up when shown together.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SettingsGroup(title = strings.settingsUiGroup) {
            uiGroup()
        }
        SettingsGroup(title = strings.backgroundGroup) {
            backgroundGroup()
        }
        SettingsGroup(title = strings.liquidGlassGroup) {
            glassGroup()
        }
    }
}
