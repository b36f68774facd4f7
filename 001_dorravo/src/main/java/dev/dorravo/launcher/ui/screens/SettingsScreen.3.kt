package dev.dorravo.launcher.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.launch.LauncherWindowBehavior
import dev.dorravo.launcher.system.LaunchPreset
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.HfFilterChip
import dev.dorravo.launcher.ui.components.SettingsCompactSliderRow
import dev.dorravo.launcher.ui.components.SettingsCompactToggleRow
import dev.dorravo.launcher.ui.components.SettingsExpandableHeader
import dev.dorravo.launcher.ui.components.SettingsGroupDivider
import dev.dorravo.launcher.ui.components.SettingsPresetChips
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.hfMuted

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
