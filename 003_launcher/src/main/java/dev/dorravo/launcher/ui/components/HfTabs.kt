/*
 * Draws a horizontally scrollable strip of tab segments inside a rounded, translucent, bordered
 * container, one segment per item. The segment whose index equals selectedIndex is drawn as
 * selected. HfTabs keeps no selection state of its own: each segment's click reports its index
 * through onSelect, so the caller must update selectedIndex for the highlight to move. Each
 * segment tracks its own hover state and animates its background, border and text colours using
 * the motion settings from LocalHfMotion.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.LocalHfMotion
import dev.dorravo.launcher.ui.theme.hfBorder
import dev.dorravo.launcher.ui.theme.hfMuted
import dev.dorravo.launcher.ui.theme.hfTween

@Composable
fun HfTabs(
    items: List<HfTabItem>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    // Clipping comes before background so the fill follows the 12dp corners; padding comes after
    // horizontalScroll, so the 3dp inset sits inside the scrolled content and scrolls with it.
    Row(
        modifier = modifier
            .clip(shape)
            .background(Color.Black.copy(alpha = 0.28f))
            .border(1.dp, hfBorder(), shape)
            .horizontalScroll(rememberScrollState())
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // If selectedIndex is outside the list's range (for example -1), no segment is drawn as
        // selected; an empty list draws only the empty container.
        items.forEachIndexed { index, item ->
            HfTabSegment(
                item = item,
                selected = index == selectedIndex,
                onClick = { onSelect(index) },
            )
        }
    }
}

@Composable
private fun HfTabSegment(
    item: HfTabItem,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The same remembered source feeds both hoverable and clickable, so one hover state drives the
    // colours and persists across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val motion = LocalHfMotion.current
    val shape = RoundedCornerShape(9.dp)

    // Selection takes priority over hover, and the hover tint applies only to enabled items; a
    // selected segment under the pointer still gets the solid selected fill.
    val targetBg =
        when {
            selected -> Color(0xFF1E2735)
            hovered && item.enabled -> Color.White.copy(alpha = 0.05f)
            else -> Color.Transparent
        }
    val bgColor by animateColorAsState(targetBg, hfTween(motion), label = "tab_bg")
    val borderColor by animateColorAsState(
        if (selected) Color.White.copy(alpha = 0.1f) else Color.Transparent,
        hfTween(motion),
        label = "tab_border",
    )
    val fgColor by animateColorAsState(
        when {
            // The disabled check comes first, so a disabled but selected item gets half-alpha
            // muted text even though its background and border still show as selected.
            !item.enabled -> hfMuted().copy(alpha = 0.5f)
            selected -> HfColors.Text
            hovered -> HfColors.Text
            else -> hfMuted()
        },
        hfTween(motion),
        label = "tab_fg",
    )

    Row(
        modifier =
            Modifier
                .height(32.dp)
                .clip(shape)
                .background(bgColor)
                .border(1.dp, borderColor, shape)
                .hfHandCursor(item.enabled)
                .hoverable(interactionSource, enabled = item.enabled)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = item.enabled,
                    onClick = onClick,
                )
                .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (item.icon != null) {
            // When selected, the icon is tinted Mint rather than fgColor, even if the item is
            // disabled. It has no content description, so the label carries the meaning.
            Icon(
                item.icon,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = if (selected) HfColors.Mint else fgColor,
            )
        }
        Text(
            item.label,
            color = fgColor,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
        if (item.badge != null) {
            // The badge colours are chosen directly rather than animated, so they switch at once
            // when selection changes while the label colour fades.
            val badgeColor = if (selected) HfColors.Mint else hfMuted()
            Text(
                item.badge,
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (selected) HfColors.Mint.copy(alpha = 0.14f) else Color.White.copy(alpha = 0.06f))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                color = badgeColor,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
