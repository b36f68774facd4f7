/*
 * Renders a floating status card with an icon tile, an optional headline and a message. When the
 * theme's motion flag is on, it also draws a thin bar along the bottom edge that shrinks from full
 * width to zero over durationMs. The bar's width fraction lives in an Animatable held per message,
 * and a launched effect drives it down. Nothing in this composable hides the card; the countdown
 * is only visual.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfRadius
import dev.dorravo.launcher.ui.theme.HfTone
import dev.dorravo.launcher.ui.theme.LocalHfMotion

/** Transient floating status message with a countdown bar when motion is enabled. */
@Composable
fun StatusToast(
    message: String,
    modifier: Modifier = Modifier,
    icon: ImageVector = HfIcons.PlayArrow,
    warning: Boolean = false,
    tone: HfTone = if (warning) HfTone.Warning else HfTone.Accent,
    detail: String? = null,
    durationMs: Int = 4000,
) {
    val motion = LocalHfMotion.current
    // Keyed on message, so a new message text gets a fresh Animatable at 1f and the countdown
    // restarts, while recomposing with the same text keeps the current, possibly finished,
    // progress.
    val progress = remember(message) { Animatable(1f) }
    // The effect restarts when message or motion changes, and a change cancels any running
    // animation at its current value. With durationMs 4000 and linear easing, progress is 0.75 at
    // 1000 ms and 0 at 4000 ms.
    LaunchedEffect(message, motion) {
        if (motion) progress.animateTo(0f, tween(durationMs, easing = LinearEasing))
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .shadow(24.dp, HfRadius.card, ambientColor = Color.Black, spotColor = Color.Black)
            .clip(HfRadius.card)
            .background(HfColors.Surface2)
            .border(1.dp, HfColors.HairlineStrong, HfRadius.card),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HfIconTile(icon, tone, size = 32.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                // A blank detail counts as absent. When detail is present, it becomes the one-line
                // headline, and the message below switches to smaller, secondary-colored,
                // normal-weight text.
                if (!detail.isNullOrBlank()) {
                    Text(
                        detail,
                        style = MaterialTheme.typography.titleSmall,
                        color = HfColors.Text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(
                    message,
                    style = if (detail.isNullOrBlank()) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
                    color = if (detail.isNullOrBlank()) HfColors.Text else HfColors.TextSecondary,
                    fontWeight = if (detail.isNullOrBlank()) FontWeight.Medium else FontWeight.Normal,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The bar fills the progress fraction of the card width, anchored at the left. For
        // example, 0.5 covers half the width. It uses the tone color at 70% alpha and is clipped
        // to the card's rounded shape.
        if (motion) {
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth(progress.value)
                    .height(2.dp)
                    .background(tone.color.copy(alpha = 0.7f)),
            )
        }
    }
}
