/*
 * Shows a dialog for whether one instance uses the global launch settings or its own, and for
 * editing those settings. It keeps no state of its own. Each edit goes straight back through
 * onOverrideChange and onInstanceSettingsChange, and the caller passes the new values back in as
 * overridden and instanceSettings. Leaving override mode copies globalSettings into the instance
 * settings. Choosing a non-AUTO preset fills in its RAM bounds from the SystemProfile. The max-RAM
 * slider then keeps the minimum from rising above the new maximum.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.launch.LaunchSettings
import dev.dorravo.launcher.system.LaunchPreset
import dev.dorravo.launcher.system.SystemProfile
import dev.dorravo.launcher.ui.i18n.appStrings

@Composable
fun InstanceLaunchSettingsDialog(
    overridden: Boolean,
    onOverrideChange: (Boolean) -> Unit,
    instanceSettings: LaunchSettings,
    onInstanceSettingsChange: (LaunchSettings) -> Unit,
    globalSettings: LaunchSettings,
    profile: SystemProfile,
    onDismiss: () -> Unit,
    confirmEnabled: Boolean = false,
) {
    val strings = appStrings()
    // Confirm and dismiss both call onDismiss, because every change has already been sent to the
    // caller by the time the dialog closes.
    GlassDialog(
        title = strings.instanceLaunchSettingsTitle,
        onDismiss = onDismiss,
        confirmLabel = strings.dialogDone,
        onConfirm = onDismiss,
        confirmEnabled = confirmEnabled,
        modifier = Modifier.widthIn(min = 380.dp, max = 520.dp),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The toggle is the inverse of overridden. Turning it on clears the override and also
            // resets the instance settings to a copy of globalSettings, so turning the override
            // back on later starts from the global values.
            SettingsCompactToggleRow(
                title = strings.useGlobalLaunchSettings,
                description = strings.useGlobalLaunchSettingsHint,
                checked = !overridden,
                onCheckedChange = { useGlobal ->
                    onOverrideChange(!useGlobal)
                    if (useGlobal) onInstanceSettingsChange(globalSettings)
                },
            )
            // The editing controls exist only while the override is active.
            AnimatedVisibility(visible = overridden) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    SettingsPresetChips(
                        selected = instanceSettings.preset,
                        onSelect = { preset ->
                            if (preset == LaunchPreset.AUTO) {
                                onInstanceSettingsChange(
                                    instanceSettings.copy(
                                        preset = preset,
                                        detectedTier = profile.detectedTier,
                                    ),
                                )
                            } else {
                                val (ramMin, ramMax) = LaunchSettings.ramBoundsFor(preset, profile)
                                onInstanceSettingsChange(
                                    instanceSettings.copy(
                                        preset = preset,
                                        ramMinMb = ramMin.toInt(),
                                        ramMaxMb = ramMax.toInt(),
                                    ),
                                )
                            }
                        },
                    )
                    // Under AUTO the heap size is not set by hand, so the slider is hidden.
                    if (instanceSettings.preset != LaunchPreset.AUTO) {
                        val ceiling = LaunchSettings.recommendedHeapMb(profile).toFloat()
                        // The value is clamped into the slider range, so a stored maximum outside
                        // 512..ceiling still shows at an edge. Steps are 512 MB apart and capped
                        // at 20. For example, a ceiling of 4096 gives (4096-512)/512 = 7 steps.
                        // When the maximum is dragged below the current minimum, the minimum
                        // follows it down: min 2048 with max moved to 1024 becomes min 1024.
                        SettingsCompactSliderRow(
                            title = strings.maxRamLabel,
                            valueLabel = "${instanceSettings.ramMaxMb} MB",
                            value = instanceSettings.ramMaxMb.toFloat().coerceIn(512f, ceiling),
                            onValueChange = { v ->
                                val max = v.toInt()
                                onInstanceSettingsChange(
                                    instanceSettings.copy(
                                        ramMaxMb = max,
                                        ramMinMb = instanceSettings.ramMinMb.coerceAtMost(max),
                                    ),
                                )
                            },
                            valueRange = 512f..ceiling,
                            steps = ((ceiling - 512f) / 512f).toInt().coerceAtMost(20),
                        )
                    }
                }
            }
        }
    }
}
