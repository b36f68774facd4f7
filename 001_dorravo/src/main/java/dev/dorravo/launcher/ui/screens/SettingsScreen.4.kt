/*
 * Bridges two caller-owned text states for Java version entries to SettingsJavaVersionsSection,
 * which only receives plain values and callbacks. Reading each state's value here makes this scope
 * recompose when either entry changes, so the section is shown with the new text.
 */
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

/**
 * Both MutableState holders belong to the caller, who decides how they are remembered or saved;
 * this function only reads and writes them.
 */
@Composable
private fun ColumnScope.javaVersionsContent(
    service: LauncherService,
    strings: AppStrings,
    javaVersion1Value: MutableState<String>,
    detectedJavaVersions: String,
    javaVersion2Value: MutableState<String>,
    defaultJava21: String
) {
    // Each reset callback copies the string captured in this composition into its field; for
    // example, a detectedJavaVersions of "17" replaces whatever the first field holds with "17".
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
