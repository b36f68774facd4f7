/*
 * Provides the launcher's card, chip, glass-panel and filter-chip containers. Each public
 * container checks isLiquidGlassMode during composition and renders one of two versions: a Box
 * styled through chained glass-surface and border modifiers, or a Material Surface. Card and chip
 * styling comes from tone, selected and hover state. Hover is tracked with a remembered
 * MutableInteractionSource and only changes the look when an onClick is supplied. HfFilterChip
 * builds on HfChipSurface, fixing its height and picking its text colour from selected.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.ui.liquidglass.hfGlassSurface
import dev.dorravo.launcher.ui.liquidglass.HfGlassVariant
import dev.dorravo.launcher.ui.liquidglass.HfLiquidGlassStyle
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
import dev.dorravo.launcher.ui.theme.isLiquidGlassMode

/**
 * Standard panel container.
 *
 * Shape, background and interior layout are fixed; [tone] adds a single
 * semantic accent.
 */
@Composable
fun HfCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    selected: Boolean = false,
    tone: HfTone = if (selected) HfTone.Accent else HfTone.Neutral,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The selected flag does not reach either branch directly; it only chooses the default tone
    // (Accent when selected, Neutral otherwise), so an explicit tone overrides it.
    if (isLiquidGlassMode()) {
        val shape = HfLiquidGlassStyle.cardShape
        // The interaction source is remembered so hover state survives recomposition; without
        // onClick no hoverable is attached, so isHovered stays false.
        val interactionSource = remember { MutableInteractionSource() }
        val isHovered by interactionSource.collectIsHoveredAsState()

        // Modifiers build on the caller's modifier, with cursor, hover and click handling chained
        // before the glass surface and borders.
        var baseModifier = modifier
        if (onClick != null) {
            baseModifier = baseModifier
                .hfHandCursor(true)
                .hoverable(interactionSource)
                .clickable(onClick = onClick)
        }
        baseModifier = baseModifier
            .hfGlassSurface(shape = shape, variant = HfGlassVariant.Card)
            .border(
                width = 1.dp,
                brush = Brush.verticalGradient(
                    listOf(HfLiquidGlassStyle.rimTop, HfLiquidGlassStyle.rimBottom),
                ),
                shape = shape,
            )

        // A non-neutral tone takes priority over hover. A toned card gets an 8% tint and a 1.5dp
        // border at 50% alpha, chained after the rim border so they draw over it, and it never
        // gets the mint hover wash.
        if (tone != HfTone.Neutral) {
            baseModifier = baseModifier
                .background(tone.color.copy(alpha = 0.08f), shape)
                .border(1.5.dp, tone.color.copy(alpha = 0.50f), shape)
        } else if (isHovered && onClick != null) {
            // Only a clickable, neutral card shows this 5.5% mint wash, and only while the pointer
            // is over it.
            baseModifier = baseModifier
                .background(HfColors.mint.copy(alpha = 0.055f), shape)
        }
        Box(modifier = baseModifier) {
            // Padding is applied inside the Box, so the glass surface and borders span the whole
            // card while the content is inset.
            Column(Modifier.fillMaxWidth().padding(contentPadding), content = content)
        }
    } else {
        StandardHfCard(
            modifier = modifier,
            onClick = onClick,
            tone = tone,
            contentPadding = contentPadding,
            content = content,
        )
    }
}

@Composable
private fun StandardHfCard(
    modifier: Modifier,
    onClick: (() -> Unit)?,
    tone: HfTone,
    contentPadding: PaddingValues,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = HfRadius.card
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val motion = LocalHfMotion.current
    // Every hover effect below requires lifted, so a card without onClick never changes on hover.
    val lifted = hovered && onClick != null
    // For example, an Accent card under the pointer targets tone.color at 0.60 alpha, and at 0.38
    // otherwise; neutral cards switch between the strong and normal theme borders.
    val borderTarget = when {
        tone != HfTone.Neutral -> tone.color.copy(alpha = if (lifted) 0.60f else 0.38f)
        lifted -> hfBorderStrong()
        else -> hfBorder()
    }
    // Border and background animate toward their targets with the theme motion tween, so hover and
    // tone changes fade instead of jumping.
    val borderColor by animateColorAsState(borderTarget, animationSpec = hfTween(motion), label = "card_border")
    val surfaceTarget = if (lifted) hfCardHover() else hfCard()
    // A toned card blends a 6% tone wash over the plain or hover card surface, producing one
    // opaque-composited colour for the Surface.
    val surface = if (tone != HfTone.Neutral) {
        tone.color.copy(alpha = 0.06f).compositeOver(surfaceTarget)
    } else {
        surfaceTarget
    }
    val background by animateColorAsState(surface, animationSpec = hfTween(motion), label = "card_bg")

    if (onClick != null) {
        // The same interactionSource is passed to hoverable and to the Surface, so the hover state
        // collected above and the Surface's own interaction handling read one source.
        Surface(
            onClick = onClick,
            modifier = modifier.hoverable(interactionSource).hfHandCursor(true),
            shape = shape,
            color = background,
            border = BorderStroke(1.dp, borderColor),
            interactionSource = interactionSource,
        ) {
            // hfTopHighlight is applied before padding, so it acts on the full-width, unpadded
            // column.
            Column(Modifier.fillMaxWidth().hfTopHighlight().padding(contentPadding), content = content)
        }
    } else {
        Surface(
            modifier = modifier,
            shape = shape,
            color = background,
            border = BorderStroke(1.dp, borderColor),
        ) {
            Column(Modifier.fillMaxWidth().hfTopHighlight().padding(contentPadding), content = content)
        }
    }
}

/**
 * Chip-shaped container (selected / multi-select).
 */
@Composable
fun HfChipSurface(
    modifier: Modifier = Modifier,
    selected: Boolean,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    if (isLiquidGlassMode()) {
        val shape = HfLiquidGlassStyle.chipShape
        // Selection switches both the glass variant and the border colour: mint at 40% alpha when
        // selected, white at 16% otherwise.
        var baseModifier = modifier.hfGlassSurface(
            shape = shape,
            variant = if (selected) HfGlassVariant.ChipSelected else HfGlassVariant.Chip,
        ).border(
            border = BorderStroke(
                1.dp,
                if (selected) HfColors.mint.copy(alpha = 0.40f) else Color.White.copy(alpha = 0.16f),
            ),
            shape = shape,
        )
        if (onClick != null) {
            // Click handling is only attached when onClick is given, so a chip without one is
            // inert in this mode.
            baseModifier = baseModifier.hfHandCursor(true).clickable(onClick = onClick)
        }
        Box(modifier = baseModifier) {
            // The inner padding (12dp horizontal, 8dp vertical) matches the standard chip, so
            // content is inset the same in both modes.
            Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) { content() }
        }
    } else {
        StandardChipSurface(
            modifier = modifier,
            selected = selected,
            onClick = onClick,
            content = content,
        )
    }
}

@Composable
private fun StandardChipSurface(
    modifier: Modifier = Modifier,
    selected: Boolean,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // A selected chip gets a 14% mint fill; an unselected one gets a faint 4% white fill.
    val bg = if (selected) {
        HfColors.mint.copy(alpha = 0.14f)
    } else {
        Color.White.copy(alpha = 0.04f)
    }
    val border = if (selected) {
        HfColors.mint.copy(alpha = 0.40f)
    } else {
        hfBorder()
    }
    // The standard chip uses the medium radius rather than the card radius used in glass mode.
    val shape = HfRadius.medium
    // The clickable Surface overload is only used when onClick exists, so a chip without a handler
    // is not clickable.
    if (onClick != null) {
        Surface(
            onClick = onClick,
            modifier = modifier,
            shape = shape,
            color = bg,
            border = BorderStroke(1.dp, border),
        ) {
            Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) { content() }
        }
    } else {
        Surface(
            modifier = modifier,
            shape = shape,
            color = bg,
            border = BorderStroke(1.dp, border),
        ) {
            Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) { content() }
        }
    }
}

/**
 * Glass panel wrapper; a plain box outside liquid glass mode.
 */
@Composable
fun HfGlassPanel(
    modifier: Modifier = Modifier,
    shape: Shape = HfLiquidGlassStyle.fieldShape,
    alpha: Float = 0.55f,
    content: @Composable () -> Unit,
) {
    // In glass mode the content is wrapped in the Field glass variant with the given shape;
    // outside it, the shape is not applied and the Box only carries the caller's modifier.
    if (isLiquidGlassMode()) {
        Box(
            modifier = modifier.hfGlassSurface(shape = shape, variant = HfGlassVariant.Field),
        ) { content() }
    } else {
        Box(modifier = modifier) { content() }
    }
}

@Composable
fun HfFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Text is mint when selected and secondary otherwise, matching the mint border HfChipSurface
    // gives selected chips.
    val fg = if (selected) HfColors.mint else HfColors.textSecondary
    // The chip height is pinned to the shared toolbar control height, so filter chips line up with
    // other toolbar controls.
    HfChipSurface(modifier = modifier.height(HfToolbarControlHeight), selected = selected, onClick = onClick) {
        // A 24dp centred box keeps the label vertically centred; maxLines = 1 keeps long labels
        // from wrapping.
        Box(Modifier.height(24.dp).padding(horizontal = 4.dp), contentAlignment = Alignment.Center) {
            Text(
                text = label,
                color = fg,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}
