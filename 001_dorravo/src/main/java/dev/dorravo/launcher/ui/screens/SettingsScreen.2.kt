/*
 * Shows the launcher settings as a scrolling column and keeps local copies of the launch settings
 * and the server config next to baselines that record what was last handed on. Every control
 * replaces one of these values with an edited copy. Comparing each value with its baseline drives
 * the unsaved badge. persistSettings pushes both values through the callbacks and moves the
 * baselines forward. A dispose effect does the same for edits still pending when the screen leaves
 * composition. Only the RAM reset saves at once; other edits wait for that dispose path.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.config.GameServerConfig
import dev.dorravo.launcher.launch.LaunchMode
import dev.dorravo.launcher.launch.LaunchSettings
import dev.dorravo.launcher.launch.LauncherWindowBehavior
import dev.dorravo.launcher.system.LaunchPreset
import dev.dorravo.launcher.system.PresetTier
import dev.dorravo.launcher.system.SystemProfile
import dev.dorravo.launcher.ui.components.HfBadge
import dev.dorravo.launcher.ui.components.HfIcons
import dev.dorravo.launcher.ui.components.SettingsArgsField
import dev.dorravo.launcher.ui.components.SettingsCompactToggleRow
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfTone
import dev.dorravo.launcher.ui.theme.hfMuted
import dev.dorravo.launcher.update.LauncherUpdateInfo

/**
 * The when has no else branch, so it must cover every tier; adding a tier means adding a case here
 * or the expression no longer compiles.
 */
private fun PresetTier.label(strings: AppStrings): String = when (this) {
    PresetTier.MINIMAL -> strings.presetTierMinimal
    PresetTier.BALANCED -> strings.presetTierBalanced
    PresetTier.PERFORMANCE -> strings.presetTierPerformance
    PresetTier.MAX -> strings.presetTierMax
}

/**
 * The initial values are remembered without keys, so they are read only on first composition; if
 * the caller passes new initialSettings or initialServerConfig later, this screen keeps showing
 * its own copies.
 */
@Composable
fun SettingsScreen(
    profile: SystemProfile,
    initialSettings: LaunchSettings,
    onSettingsChange: (LaunchSettings) -> Unit,
    initialServerConfig: GameServerConfig,
    onServerConfigChange: (GameServerConfig) -> Unit,
    strings: AppStrings,
    launcherUpdate: LauncherUpdateInfo?,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues()
) {
    // Only persistSettings sets this, and nothing here sets it back to false, so the saved badge
    // can show next to the unsaved one after further edits.
    var settingsSaved by remember { mutableStateOf(false) }
    var settings by remember { mutableStateOf(initialSettings) }
    // Baselines start equal to the initial values, so a freshly opened screen reports no unsaved
    // changes.
    var settingsBaseline by remember { mutableStateOf(initialSettings) }
    var serverConfig by remember { mutableStateOf(initialServerConfig) }
    var serverConfigBaseline by remember { mutableStateOf(initialServerConfig) }
    var showAdvanced by remember { mutableStateOf(false) }
    // Uses equality, not edit history: changing a toggle and flipping it back makes the value
    // equal to the baseline again and clears the flag.
    val hasUnsavedChanges = settings != settingsBaseline ||
        serverConfig != serverConfigBaseline
    // AUTO always comes first, then the profile's recommended presets in their own order; the list
    // is rebuilt only when profile changes.
    val presetItems = remember(profile) {
        listOf(LaunchPreset.AUTO) + profile.recommendedPresets
    }

    // Hands the edited values on and makes them the new saved state.
    fun persistSettings() {
        // The callbacks run before the baselines move, so the values handed on are exactly the
        // ones the baselines then record.
        onSettingsChange(settings)
        onServerConfigChange(serverConfig)
        settingsBaseline = settings
        serverConfigBaseline = serverConfig
        settingsSaved = true
    }

    // Pending edits are handed on when the screen is left.
    val latestPersist = rememberUpdatedState { persistSettings() }
    // Keyed on Unit, so this runs once and disposes only when the screen leaves composition. Going
    // through latestPersist calls the persistSettings from the latest composition, so the
    // callbacks it uses are the current ones.
    DisposableEffect(Unit) {
        onDispose {
            // Compares the state directly instead of reading hasUnsavedChanges, because that val
            // in this closure would hold its first-composition value.
            if (settings != settingsBaseline || serverConfig != serverConfigBaseline) {
                latestPersist.value()
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(contentPadding)
            .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The badges are independent, so both, either or neither can be visible at once.
            AnimatedVisibility(visible = settingsSaved) {
                HfBadge(text = strings.settingsSaved, tone = HfTone.Accent, icon = HfIcons.check)
            }
            AnimatedVisibility(visible = hasUnsavedChanges) {
                HfBadge(text = strings.settingsUnsavedChanges, tone = HfTone.Warning)
            }
        }

        // The update card appears only when update info is present; it only shows text and offers
        // no action itself.
        launcherUpdate?.let { info ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        text = strings.launcherUpdateAvailable(info.remoteVersion),
                        color = HfColors.gold,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = strings.launcherUpdateCurrentVersion(info.currentVersion),
                        color = hfMuted(),
                        style = MaterialTheme.typography.labelSmall
                    )
                    Text(
                        text = strings.launcherUpdateUseHeaderHint,
                        color = hfMuted(),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }

        SettingsSectionCard(
            icon = HfIcons.performance,
            title = strings.settingsPerformance
        ) {
            presetsLabel(
                strings = strings,
                presets = presetItems,
                selected = settings.preset,
                onSelect = { preset ->
                    if (preset == LaunchPreset.AUTO) {
                        // AUTO leaves the RAM range and JVM arguments untouched and records the
                        // tier detected from the profile.
                        settings = settings.copy(preset = preset, autoTier = profile.detectedTier)
                    } else {
                        // A fixed preset brings its own RAM range.
                        val (ramMinMb, ramMaxMb) = LaunchSettings.ramRangeFor(preset, profile)
                        // Picking a fixed preset also clears customJvmArgs, so hand-typed
                        // arguments stop counting as custom.
                        settings = settings.copy(
                            preset = preset,
                            ramMinMb = ramMinMb,
                            ramMaxMb = ramMaxMb,
                            customJvmArgs = false
                        )
                    }
                }
            )
            // The new maximum is truncated to whole MB and the minimum is lowered to match when
            // needed: with min 4096, a slider value of 3071.9 gives max 3071 and min 3071. Reset
            // restores the preset's range and saves straight away, so any other pending edits are
            // saved with it.
            ramControl(
                strings = strings,
                profile = profile,
                settings = settings,
                onRamMaxChange = { value: Float ->
                    val ramMaxMb = value.toInt()
                    settings = settings.copy(
                        ramMinMb = settings.ramMinMb.coerceAtMost(ramMaxMb),
                        ramMaxMb = ramMaxMb
                    )
                },
                onResetRam = {
                    val (ramMinMb, ramMaxMb) = LaunchSettings.ramRangeFor(settings.preset, profile)
                    settings = settings.copy(ramMinMb = ramMinMb, ramMaxMb = ramMaxMb)
                    persistSettings()
                }
            )
            SettingsCompactToggleRow(
                title = strings.settingsEnforceJava,
                detail = strings.settingsEnforceJavaHint,
                checked = settings.enforceJava,
                onCheckedChange = { settings = settings.copy(enforceJava = it) }
            )
            // This toggle edits serverConfig rather than settings, so it is saved through
            // onServerConfigChange and tracked against its own baseline.
            SettingsCompactToggleRow(
                title = strings.settingsServerSection,
                detail = strings.settingsServerSectionDescription,
                checked = serverConfig.requireAuth,
                onCheckedChange = { serverConfig = serverConfig.copy(requireAuth = it) }
            )
            Text(
                text = strings.settingsWindowBehaviorAfterLaunch,
                style = MaterialTheme.typography.labelSmall
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per behavior, in declaration order; the chip whose behavior equals the
                // current one is shown as selected.
                LauncherWindowBehavior.entries.forEach { behavior ->
                    FilterChip(
                        selected = settings.windowBehavior == behavior,
                        onClick = { settings = settings.withWindowBehavior(behavior) },
                        label = { Text(behavior.label(strings)) }
                    )
                }
            }
            SettingsCompactToggleRow(
                title = strings.settingsAdvancedTerminal,
                detail = strings.settingsAdvancedTerminalHint,
                checked = settings.showTerminal,
                onCheckedChange = { settings = settings.copy(showTerminal = it) }
            )
            // showAdvanced only controls what is visible; it is not part of settings, is never
            // saved and resets to hidden each time the screen is created.
            SettingsCompactToggleRow(
                title = strings.settingsJvmSection,
                detail = strings.settingsJvmSectionDescription,
                checked = showAdvanced,
                onCheckedChange = { showAdvanced = it }
            )
            AnimatedVisibility(visible = showAdvanced) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Turning this off switches to NORMAL but keeps jvmArgs in the settings, so
                    // the arguments reappear if the mode is turned back on.
                    SettingsCompactToggleRow(
                        title = strings.settingsManualJvmArgs,
                        detail = strings.settingsManualJvmHint,
                        checked = settings.mode == LaunchMode.ADVANCED,
                        onCheckedChange = { enabled ->
                            settings = settings.copy(
                                mode = if (enabled) LaunchMode.ADVANCED else LaunchMode.NORMAL
                            )
                        }
                    )
                    if (settings.mode == LaunchMode.ADVANCED) {
                        // Arguments are shown joined by single spaces and split again on each
                        // edit, so typing "-Xss1m  -Xmx2g" stores ["-Xss1m", "-Xmx2g"]. Any edit
                        // marks the arguments as custom.
                        SettingsArgsField(
                            label = strings.settingsAdditionalJvm,
                            value = settings.jvmArgs.joinToString(" "),
                            onValueChange = { text ->
                                // Arguments are separated by spaces; empty pieces are dropped.
                                settings = settings.copy(
                                    jvmArgs = text.split(" ").filter { it.isNotBlank() },
                                    customJvmArgs = true
                                )
                            },
                            hint = strings.settingsAdditionalJvmHint
                        )
                    }
                }
            }
        }
    }
}
