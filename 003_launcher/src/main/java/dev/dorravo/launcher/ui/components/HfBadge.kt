/*
 * Small Compose building blocks for status labels and decorations. HfBadge turns a tone and a
 * style into fill, border and foreground colors, then draws an optional icon and one line of text
 * inside HfPill, a fixed-height capsule row. HfStatusDot and HfIconTile stand alone: each tints a
 * rounded box with a tone or color and centers a smaller element inside it.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfRadius
import dev.dorravo.launcher.ui.theme.HfTone

/** Small label badge drawn inside an [HfPill], colored by tone and style. */
@Composable
fun HfBadge(
    text: String,
    modifier: Modifier = Modifier,
    tone: HfTone = HfTone.Neutral,
    icon: ImageVector? = null,
    style: HfBadgeStyle = HfBadgeStyle.Soft,
) {
    // Soft with a Neutral tone uses a faint white fill and the hairline border. Any other tone
    // uses its color at 12% alpha for the fill, 30% for the border and full strength for the text.
    val (bg, border, fg) = when (style) {
        HfBadgeStyle.Soft -> Triple(
            if (tone == HfTone.Neutral) Color.White.copy(alpha = 0.05f) else tone.color.copy(alpha = 0.12f),
            if (tone == HfTone.Neutral) HfColors.hairline else tone.color.copy(alpha = 0.3f),
            tone.color,
        )
        // Solid fills with the tone color almost opaque and hides the border, so the text uses
        // tone.onColor for contrast.
        HfBadgeStyle.Solid -> Triple(tone.color.copy(alpha = 0.92f), Color.Transparent, tone.onColor)
        // Overlay ignores the tone entirely: the fill, faint white border and text color are
        // fixed.
        HfBadgeStyle.Overlay -> Triple(Color(0xB3070A10), Color.White.copy(alpha = 0.10f), HfColors.text)
    }
    HfPill(
        modifier = modifier,
        tint = bg,
        border = border,
    ) {
        // The icon has no content description, shares the text color and sits 5dp from the text
        // because of the pill's spacing.
        if (icon != null) {
            Icon(icon, null, tint = fg, modifier = Modifier.size(13.dp))
        }
        // One line with ellipsis keeps the badge at the pill's fixed height when the text is
        // longer than the width it gets.
        Text(
            text,
            color = fg,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Capsule pill (translucent surface + hairline). */
@Composable
fun HfPill(
    modifier: Modifier = Modifier,
    tint: Color = Color.White.copy(alpha = 0.05f),
    border: Color = HfColors.hairline,
    height: Dp = 24.dp,
    content: @Composable RowScope.() -> Unit,
) {
    // The clip comes before the background so the fill follows the capsule shape. The padding
    // comes after the border, so the border hugs the outer edge and the content sits 9dp inside
    // it.
    Row(
        modifier = modifier
            .height(height)
            .clip(HfRadius.pill)
            .background(tint)
            .border(1.dp, border, HfRadius.pill)
            .padding(horizontal = 9.dp, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // Content runs in RowScope, so the children line up horizontally, vertically centered,
        // with 5dp gaps.
        content()
    }
}

/** Concentric status dot: outer tone tint ring + inner solid dot. */
@Composable
fun HfStatusDot(
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 7.dp,
) {
    // The outer ring is 6dp wider than the dot. With the default 7dp, the outer box is 13dp,
    // leaving a 3dp ring at 18% alpha on each side.
    Box(
        modifier = modifier.size(size + 6.dp).clip(HfRadius.pill).background(color.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) {
        Box(modifier = Modifier.size(size).clip(HfRadius.pill).background(color))
    }
}

/** Tiny tone-tinted square icon tile. */
@Composable
fun HfIconTile(
    icon: ImageVector,
    tone: HfTone,
    modifier: Modifier = Modifier,
    size: Dp = 30.dp,
) {
    Box(
        modifier = modifier
            .size(size)
            .clip(HfRadius.medium)
            .background(tone.color.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon scales to 56% of the tile. A 30dp tile gives a 16.8dp icon, centered.
        Icon(
            icon,
            null,
            tint = tone.color,
            modifier = Modifier.size((size.value * 0.56f).dp),
        )
    }
}
