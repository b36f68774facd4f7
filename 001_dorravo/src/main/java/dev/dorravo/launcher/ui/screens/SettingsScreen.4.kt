package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.config.UiConfig
import dev.dorravo.launcher.ui.components.SettingsCompactSliderRow
import dev.dorravo.launcher.ui.components.SettingsCompactToggleRow
import dev.dorravo.launcher.ui.components.SettingsGroupDivider
import dev.dorravo.launcher.ui.i18n.AppStrings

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
            value = "${(state.value.contentFontScale * 100).toInt()}%",
            progress = state.value.contentFontScale.coerceIn(0.85f, 1.45f),
            onProgress = { state.value = state.value.copy(contentFontScale = it) },
            range = 0.85f..1.45f,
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

@Composable
private fun ColumnScope.javaVersionsContent(
    service: LauncherService,
    strings: AppStrings,
    javaVersion1Value: MutableState<String>,
    detectedJavaVersions: String,
    javaVersion2Value: MutableState<String>,
    defaultJava21: String
) {
    SettingsJavaVersionsSection(
        service = service,
        strings = strings,
        javaVersion1 = javaVersion1Value.value,
        detectedJava1Version = detectedJavaVersions,
        onJavaVersion1Change = {
            javaVersion1Value.value = it
        },
        onResetJava1FromDetection = {
            javaVersion1Value.value = detectedJavaVersions
        },
        javaVersion2 = javaVersion2Value.value,
        detectedJava21Version = defaultJava21,
        onJavaVersion2Change = {
            javaVersion2Value.value = it
        },
        onResetJava2FromDetection = {
            javaVersion2Value.value = defaultJava21
        }
    )
}
