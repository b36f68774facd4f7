/*
 * Builds the clickable skin card used in the tabs' grids and a small tinted status label. SkinTile
 * stacks a fixed-height front preview (or a placeholder while the skin is null), a one-line title,
 * an optional subtitle and an optional row holding the like count and a caller-supplied badge
 * slot. The selected flag alone switches the card's fill and border.
 */
package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.dorravo.launcher.ui.components.SkinFrontPreview
import dev.dorravo.launcher.ui.state.DecodedSkin
import dev.dorravo.launcher.ui.theme.HfColors

/** Подпись модели скина. */
internal fun modelLabel(slim: Boolean): String = if (slim) "Slim" else "Classic"

/** Плитка скина в сетках вкладок: вид спереди, название, подпись, отметки. */
@Composable
internal fun SkinTile(
    skin: DecodedSkin?,
    slim: Boolean,
    title: String,
    subtitle: String?,
    selected: Boolean,
    onClick: () -> Unit,
    likeCount: Int? = null,
    likedByMe: Boolean = false,
    badge: (@Composable () -> Unit)? = null,
) {
    // One shape serves both clip and border, so the fill and the outline share the same rounded
    // corners.
    val shape = RoundedCornerShape(12.dp)
    // Because clickable comes before padding, the padded edge also takes clicks. Selection raises
    // the fill alpha from 0.22 to 0.36 and swaps the 1dp hairline border for a 2dp mint one.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color.Black.copy(alpha = if (selected) 0.36f else 0.22f))
            .border(if (selected) 2.dp else 1.dp, if (selected) HfColors.mint else HfColors.hairline, shape)
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The fixed 120dp box keeps every tile the same height, whether the skin is still null or
        // already decoded.
        Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
            if (skin != null) {
                SkinFrontPreview(skin, slim, Modifier.fillMaxWidth().height(120.dp))
            } else {
                Text("…", color = HfColors.muted)
            }
        }
        Text(title, color = HfColors.text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        subtitle?.let { Text(it, color = HfColors.muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        // The row is hidden only when both values are null. A likeCount of 0 still shows.
        if (likeCount != null || badge != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                likeCount?.let {
                    // For example, likeCount 5 with likedByMe true gives "♥ 5" in mint, and with
                    // false gives "♡ 5" in muted.
                    Text((if (likedByMe) "♥ " else "♡ ") + it, color = if (likedByMe) HfColors.mint else HfColors.muted, fontSize = 12.sp)
                }
                badge?.invoke()
            }
        }
    }
}

/** Цветная метка статуса (публикация на проверке / опубликована / отклонена). */
@Composable
internal fun StatusBadge(label: String, color: Color) {
    // The fill is the label colour at 14% alpha. Clipping before the background rounds it, and the
    // padding afterwards keeps the text inside it.
    Text(
        label,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}
