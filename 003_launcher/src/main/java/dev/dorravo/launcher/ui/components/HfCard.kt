/*
 * Builds the bordered surface containers used for cards and chips, each with zero tonal and shadow
 * elevation and a 1 dp border. HfCard derives its border and background colors from its tone and
 * from hover state, and animates both with hfTween driven by LocalHfMotion. Hover is only tracked
 * when a click handler is given. HfChipSurface switches between mint and faint white colors by
 * selection, and HfFilterChip wraps it around a single-line label at toolbar control height.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfRadius
import dev.dorravo.launcher.ui.theme.HfTone
import dev.dorravo.launcher.ui.theme.LocalHfMotion
import dev.dorravo.launcher.ui.theme.hfBorder
import dev.dorravo.launcher.ui.theme.hfBorderStrong
import dev.dorravo.launcher.ui.theme.hfCard
import dev.dorravo.launcher.ui.theme.hfCardHover
import dev.dorravo.launcher.ui.theme.hfTopHighlight
import dev.dorravo.launcher.ui.theme.hfTween

@Composable
fun HfCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    accent: Boolean = false,
    tone: HfTone = if (accent) HfTone.Accent else HfTone.Neutral,
    values: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = HfRadius.card
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val animate = LocalHfMotion.current
    // A card without onClick never counts as hovered, so it keeps its resting colors even when the
    // pointer is over it.
    val interactive = hovered && onClick != null
    val targetBorder =
        when {
            // Tinted tones use their own color for the border, rising from 0.38 to 0.60 alpha on
            // hover. Only neutral cards fall back to the theme border colors.
            tone != HfTone.Neutral -> tone.color.copy(alpha = if (interactive) 0.60f else 0.38f)
            interactive -> hfBorderStrong()
            else -> hfBorder()
        }
    val border by animateColorAsState(targetBorder, hfTween(animate), label = "card_border")
    val targetBg = if (interactive) hfCardHover() else hfCard()
    // Tinted cards lay their tone at 6% alpha over the resting or hover card color, so the tint
    // still follows hover. Over an opaque base, the result is 94% base plus 6% tone.
    val bg by animateColorAsState(
        if (tone != HfTone.Neutral) tone.color.copy(alpha = 0.06f).compositeOver(targetBg) else targetBg,
        hfTween(animate),
        label = "card_bg",
    )
    // Two Surface calls are needed because only the clickable overload takes onClick. The same
    // interactionSource goes to both Surface and hoverable, so collectIsHoveredAsState sees the
    // pointer.
    if (onClick != null) {
        Surface(
            onClick = onClick,
            shape = shape,
            color = bg,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, border),
            interactionSource = interactionSource,
            modifier = modifier.hoverable(interactionSource).hfHandCursor(true),
        ) {
            // hfTopHighlight is applied before padding, so it acts on the full card width rather
            // than on the padded content area.
            Column(Modifier.fillMaxWidth().hfTopHighlight().padding(values), content = content)
        }
    } else {
        Surface(
            shape = shape,
            color = bg,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, border),
            modifier = modifier,
        ) {
            Column(Modifier.fillMaxWidth().hfTopHighlight().padding(values), content = content)
        }
    }
}

/**
 * Uses the same clickable and non-clickable split as HfCard, but with fixed colors and no hover
 * animation. Container and border depend only on selected.
 */
@Composable
fun HfChipSurface(
    modifier: Modifier = Modifier,
    selected: Boolean,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Unselected chips are a faint white fill at 4% alpha. Selected ones use mint at 14% for the
    // fill and 40% for the border.
    val container = if (selected) HfColors.mint.copy(alpha = 0.14f) else Color.White.copy(alpha = 0.04f)
    val border = if (selected) HfColors.mint.copy(alpha = 0.40f) else hfBorder()
    if (onClick != null) {
        Surface(
            onClick = onClick,
            shape = HfRadius.medium,
            color = container,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, border),
            modifier = modifier,
        ) {
            Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) { content() }
        }
    } else {
        Surface(
            shape = HfRadius.medium,
            color = container,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, border),
            modifier = modifier,
        ) {
            Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) { content() }
        }
    }
}

@Composable
fun HfFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer chip height comes from hfToolbarControlHeight. Inside HfChipSurface's 8 dp
    // vertical padding, the 24 dp label box needs 24 + 16 = 40 dp.
    HfChipSurface(selected = selected, onClick = onClick, modifier = modifier.height(hfToolbarControlHeight)) {
        Box(Modifier.height(24.dp).padding(horizontal = 4.dp), contentAlignment = Alignment.Center) {
            // maxLines = 1 keeps a long label on one line inside the fixed-height chip.
            Text(
                label,
                color = if (selected) HfColors.mint else HfColors.textSecondary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
