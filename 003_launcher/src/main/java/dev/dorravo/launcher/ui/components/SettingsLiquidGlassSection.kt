/*
 * Builds the settings block for the liquid glass effect as a column of five labelled sliders under
 * one subheader. Each slider reads one field of the config's liquidGlass value and clamps it into
 * that slider's range before showing it. On a change, it passes a new UiConfig to onConfigChange,
 * with only that one field replaced. No state is kept here, so the caller must store the new
 * config and recompose for the slider to move.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.config.UiConfig
import dev.dorravo.launcher.ui.i18n.AppStrings

@Composable
fun SettingsLiquidGlassSection(
    config: UiConfig,
    onConfigChange: (UiConfig) -> Unit,
    strings: AppStrings,
) {
    // Every slider callback copies from this snapshot, so each change is built on the config from
    // the latest composition.
    val glassEffect = config.liquidGlass
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        SettingsSubheader(strings.glassEffectGroup)
        // Clamping only affects what is shown, and a stored blur of 2.0 appears as 155%. The
        // stored value stays as it is until the slider is moved.
        val blurValue = glassEffect.blur.coerceIn(.35f, 1.55f)
        SettingsDenseSliderRow(
            label = strings.glassBlur,
            value = "${(blurValue * 100f).toInt()}%",
            currentValue = blurValue,
            onValueChange = { onConfigChange(config.copy(liquidGlass = glassEffect.copy(blur = it))) },
            range = .35f..1.55f,
            stepMinor = 11,
        )
        val refractionValue = glassEffect.refraction.coerceIn(0f, 1.6f)
        SettingsDenseSliderRow(
            label = strings.glassRefraction,
            value = "${(refractionValue * 100f).toInt()}%",
            currentValue = refractionValue,
            onValueChange = { onConfigChange(config.copy(liquidGlass = glassEffect.copy(refraction = it))) },
            range = 0f..1.6f,
            stepMinor = 15,
        )
        // Opacity cannot go below 0.78, so this label only ever reads from 78% to 100%.
        val opacityValue = glassEffect.opacity.coerceIn(.78f, 1f)
        SettingsDenseSliderRow(
            label = strings.glassOpacity,
            value = "${(opacityValue * 100f).toInt()}%",
            currentValue = opacityValue,
            onValueChange = { onConfigChange(config.copy(liquidGlass = glassEffect.copy(opacity = it))) },
            range = .78f..1f,
            stepMinor = 10,
        )
        // For example, a stored highlight of 0.275 shows as 50%, and 0.55 shows as 100%.
        val highlightValue = glassEffect.highlight.coerceIn(0f, .55f)
        SettingsDenseSliderRow(
            label = strings.glassHighlight,
            // Highlight is shown as a share of its maximum value.
            value = "${((highlightValue / .55f) * 100f).toInt()}%",
            currentValue = highlightValue,
            onValueChange = { onConfigChange(config.copy(liquidGlass = glassEffect.copy(highlight = it))) },
            range = 0f..0.55f,
            stepMinor = 10,
        )
        // toInt cuts off the fraction, so a tint of 0.999 shows as 99%.
        val tintValue = glassEffect.tint.coerceIn(0f, 1f)
        SettingsDenseSliderRow(
            label = strings.glassTint,
            value = "${(tintValue * 100f).toInt()}%",
            currentValue = tintValue,
            onValueChange = { onConfigChange(config.copy(liquidGlass = glassEffect.copy(tint = it))) },
            range = 0f..1f,
            stepMinor = 9,
        )
    }
}
