/*
 * Renders the background settings panel: a two-chip mode picker, then either gradient preset chips
 * with an intensity slider or a wallpaper picker with blur, dim and saturation sliders. The panel
 * keeps no state of its own. Each control builds a new BackgroundConfig with copy and passes it to
 * onChange, so the caller must store it and recompose with the new config before any change shows.
 * Picking an image goes through the platform file picker and then a Wallpapers import, while reset
 * deletes old stored wallpapers before clearing the path.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.wallpaper.Wallpapers
import dev.dorravo.launcher.config.BackgroundConfig
import dev.dorravo.launcher.config.BackgroundMode
import dev.dorravo.launcher.config.GradientPreset
import dev.dorravo.launcher.platform.UrlOpener
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.hfFieldBg
import dev.dorravo.launcher.ui.theme.hfMuted
import java.nio.file.Path

/**
 * Stateless: the config is read only to draw selection and slider positions, and every edit leaves
 * through onChange.
 */
@Composable
fun SettingsBackgroundSection(
    config: BackgroundConfig,
    onChange: (BackgroundConfig) -> Unit,
    strings: AppStrings,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
    ) {
        // Mode picker
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
            // Each mode chip copies only the mode field, so gradient and image settings survive
            // switching back and forth.
            HfFilterChip(
                label = strings.backgroundModeGradient,
                selected = config.mode == BackgroundMode.GRADIENT,
                onClick = { onChange(config.copy(mode = BackgroundMode.GRADIENT)) },
                modifier = Modifier.weight(1f),
            )
            HfFilterChip(
                label = strings.backgroundModeImage,
                selected = config.mode == BackgroundMode.IMAGE,
                onClick = { onChange(config.copy(mode = BackgroundMode.IMAGE)) },
                modifier = Modifier.weight(1f),
            )
        }
        // Only the controls for the current mode are composed; the other mode's values stay in
        // config untouched.
        when (config.mode) {
            BackgroundMode.GRADIENT -> {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
                    // Each chip shows as selected when config.gradientPreset equals its own
                    // preset, so exactly one is lit if the stored preset is one of these four.
                    presetChip(strings.backgroundPresetAurora, GradientPreset.AURORA, config, onChange, Modifier.weight(1f))
                    presetChip(strings.backgroundPresetOcean, GradientPreset.OCEAN, config, onChange, Modifier.weight(1f))
                    presetChip(strings.backgroundPresetSunset, GradientPreset.SUNSET, config, onChange, Modifier.weight(1f))
                    presetChip(strings.backgroundPresetMidnight, GradientPreset.MIDNIGHT, config, onChange, Modifier.weight(1f))
                }
                // The clamp affects only what is displayed; an out-of-range stored value such as
                // 2.0 shows as 150% and the slider at its end, and config keeps 2.0 until the
                // slider is moved. The label is the value times 100 truncated, so 0.35 reads 35%.
                val intensity = config.gradientIntensity.coerceIn(0.35f, 1.5f)
                SettingsDenseSliderRow(
                    label = strings.backgroundGradientIntensity,
                    value = "${(intensity * 100).toInt()}%",
                    sliderValue = intensity,
                    onSliderChange = { onChange(config.copy(gradientIntensity = it)) },
                    range = 0.35f..1.5f,
                    steps = 10,
                )
            }
            BackgroundMode.IMAGE -> {
                // The field shows only the file name of the stored path, and a null path becomes
                // an empty string so the placeholder appears. On pick, a null from the picker or
                // from the import leaves config unchanged. The path saved is the one returned by
                // importWallpaper, not the file the user picked.
                SettingsBackgroundPathRow(
                    label = strings.backgroundWallpaper,
                    value = config.imagePath?.let { Path.of(it).fileName.toString() } ?: "",
                    placeholder = strings.backgroundNoImage,
                    onPick = {
                        UrlOpener.pickFile(strings.backgroundPickImage)?.let { picked ->
                            Wallpapers.importWallpaper(picked)?.let { stored ->
                                onChange(config.copy(imagePath = stored))
                            }
                        }
                    },
                    onReset = {
                        Wallpapers.deleteOldWallpapers()
                        onChange(config.copy(imagePath = null))
                    },
                )
                // The slider yields a float that toInt truncates, so 23.9 is stored as 23.
                val blur = config.imageBlurDp.coerceIn(0, 48)
                SettingsDenseSliderRow(
                    label = strings.backgroundImageBlur,
                    value = "$blur px",
                    sliderValue = blur.toFloat(),
                    onSliderChange = { onChange(config.copy(imageBlurDp = it.toInt())) },
                    range = 0f..48f,
                    steps = 11,
                )
                // Dim is capped at 0.85, so the label never goes above 85%; 0.5 reads 50%.
                val dim = config.imageDim.coerceIn(0f, 0.85f)
                SettingsDenseSliderRow(
                    label = strings.backgroundImageDim,
                    value = "${(dim * 100).toInt()}%",
                    sliderValue = dim,
                    onSliderChange = { onChange(config.copy(imageDim = it)) },
                    range = 0f..0.85f,
                    steps = 16,
                )
                // In this range, 1.0 reads 100% and sits between the 60% and 160% ends.
                val saturation = config.imageSaturation.coerceIn(0.6f, 1.6f)
                SettingsDenseSliderRow(
                    label = strings.backgroundImageSaturation,
                    value = "${(saturation * 100).toInt()}%",
                    sliderValue = saturation,
                    onSliderChange = { onChange(config.copy(imageSaturation = it)) },
                    range = 0.6f..1.6f,
                    steps = 9,
                )
            }
        }
    }
}

/**
 * Shared chip for one gradient preset; clicking it replaces only gradientPreset in a copy of
 * config.
 */
@Composable
private fun presetChip(
    label: String,
    preset: GradientPreset,
    config: BackgroundConfig,
    onChange: (BackgroundConfig) -> Unit,
    modifier: Modifier = Modifier,
) {
    HfFilterChip(
        label = label,
        selected = config.gradientPreset == preset,
        onClick = { onChange(config.copy(gradientPreset = preset)) },
        modifier = modifier,
    )
}

/**
 * A header row with the label and icon buttons, above a read-only one-line field showing the
 * current value.
 */
@Composable
private fun SettingsBackgroundPathRow(
    label: String,
    value: String,
    placeholder: String,
    onPick: () -> Unit,
    onReset: (() -> Unit)? = null,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 2.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(label, color = HfColors.text, style = MaterialTheme.typography.labelMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                IconGhostButton(icon = HfIcons.folderOpen, contentDescription = label, onClick = onPick, modifier = Modifier.size(32.dp))
                // The reset button appears only when onReset is given. Both buttons use the label
                // as their content description.
                if (onReset != null) {
                    IconGhostButton(icon = HfIcons.refresh, contentDescription = label, onClick = onReset, modifier = Modifier.size(32.dp))
                }
            }
        }
        SettingsFieldSurface(modifier = Modifier.fillMaxWidth()) {
            // A blank value shows the placeholder in the muted color, and long names are cut to
            // one line with an ellipsis.
            Text(
                text = value.ifBlank { placeholder },
                color = if (value.isBlank()) hfMuted() else HfColors.text,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
}

/**
 * Rounded field background shared by settings rows; content is drawn inside the clipped box.
 */
@Composable
fun SettingsFieldSurface(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The clip comes before background in the chain, so the fill follows the 8dp rounded corners
    // rather than the square bounds.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(hfFieldBg()),
    ) {
        content()
    }
}
