/*
 * Supplies the launcher's themed toggle and slider on top of Material 3 Switch and Slider, adding
 * the hand cursor only while enabled. The switch only maps HfColors onto SwitchDefaults. The
 * slider keeps Material's value handling but draws its own thumb and track. A remembered
 * interaction source gives the thumb its hover and drag state, and the track computes its filled
 * fraction from value and valueRange.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.ui.theme.HfColors
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Stateless toggle: the thumb follows only the checked argument, so onCheckedChange must update it
 * for a tap to show.
 */
@Composable
fun HfSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // With no thumbContent the thumb stays plain, and an unchecked track is a faint 6% white edged
    // by the stronger hairline.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier.hfHandCursor(enabled),
        enabled = enabled,
        thumbContent = null,
        colors = SwitchDefaults.colors(
            checkedThumbColor = HfColors.onMint,
            checkedTrackColor = HfColors.mint,
            checkedBorderColor = HfColors.mint,
            uncheckedThumbColor = HfColors.muted,
            uncheckedTrackColor = Color.White.copy(alpha = 0.06f),
            uncheckedBorderColor = HfColors.hairlineStrong,
        ),
    )
}

/**
 * Themed slider with a gradient track and a mint thumb; shows a hand cursor when enabled.
 * @param onValueChangeFinished Called when the user releases the slider.
 */
@Composable
fun HfSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    colors: SliderColors = SliderDefaults.colors(),
    onValueChangeFinished: (() -> Unit)? = null,
) {
    // This single remembered source is passed to Slider and also read here, so the hover and drag
    // events Slider emits drive the thumb size.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val dragged by interactionSource.collectIsDraggedAsState()
    // Guards the track division: an empty or reversed range such as 5f..5f gives a span of 0 or
    // less, which falls back to 1.
    val span = (valueRange.endInclusive - valueRange.start).takeIf { it > 0f } ?: 1f

    // The nullable finish callback is wrapped in a non-null lambda, remembered until the caller
    // passes a different callback.
    Slider(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        valueRange = valueRange,
        steps = steps,
        onValueChangeFinished = remember(onValueChangeFinished) { { onValueChangeFinished?.invoke() } },
        interactionSource = interactionSource,
        modifier = modifier
            .height(28.dp)
            .hfHandCursor(enabled),
        thumb = {
            val thumbSize = if (hovered || dragged) 20.dp else 18.dp
            Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) {
                // The thumb grows from 18 to 20dp inside a fixed 20dp box, so hovering never
                // shifts the layout, and it turns muted when disabled.
                Box(
                    Modifier
                        .size(thumbSize)
                        .shadow(
                            elevation = 6.dp,
                            shape = CircleShape,
                            ambientColor = HfColors.mint,
                            spotColor = HfColors.mint,
                        )
                        .background(
                            if (enabled) HfColors.mint else HfColors.muted,
                            CircleShape,
                        )
                        .border(2.5.dp, HfColors.surface2, CircleShape),
                )
            }
        },
        track = {
            val fraction = ((value - valueRange.start) / span).coerceIn(0f, 1f)
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .height(4.dp),
            ) {
                // Half of the 4dp height as radius gives fully rounded ends.
                val corner = CornerRadius(size.height / 2, size.height / 2)
                // Horizontal inset so the filled part ends under the thumb centre
                val thumbInset = 10.dp.toPx()
                // The full-width background is drawn first so the fill paints over it.
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.10f),
                    cornerRadius = corner,
                )
                // Value 3 in 2f..6f gives (3-2)/4 = 0.25; at 0 no fill is drawn.
                if (fraction > 0f) {
                    // Width is inset + (width - 2·inset)·fraction: on a 200px track with a 10px
                    // inset, 0.5 gives 100px and 1 gives 190px. The gradient spans the whole
                    // width, so a short fill shows mostly mint.
                    drawRoundRect(
                        brush = Brush.horizontalGradient(
                            colors = listOf(HfColors.mint, HfColors.auroraTeal),
                            endX = size.width,
                        ),
                        topLeft = Offset.Zero,
                        size = Size(thumbInset + (size.width - thumbInset * 2f) * fraction, size.height),
                        cornerRadius = corner,
                        alpha = if (enabled) 1f else 0.4f,
                    )
                }
            }
        },
    )
}
