/*
 * Renders one header pill whose label, icon, colours and clickability are all derived from three
 * flags. One interaction source is shared by hoverable and clickable, and its hover state feeds an
 * animated background colour. preparing overrides readyToRestart throughout: it picks the label,
 * cancels emphasis, disables clicks and swaps the icon for a spinner.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.LocalHfMotion
import dev.dorravo.launcher.ui.theme.hfTween

/**
 * Header call-to-action for a newer launcher release.
 *
 * Rendered states from one chip:
 *  - update available: a newer release is known.
 *  - preparing (spinner, not clickable): the update is still being prepared.
 *  - restart and update (accented): a package is prepared and waiting for
 *    the user to start the install.
 * Hidden entirely when [visible] is false.
 */
@Composable
fun LauncherUpdateHeaderChip(
    visible: Boolean,
    preparing: Boolean,
    readyToRestart: Boolean,
    version: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Returns before reading strings or creating any state, so nothing is composed while the chip
    // is hidden.
    if (!visible) return
    val strings = appStrings()
    // preparing is checked first, so preparing=true together with readyToRestart=true still shows
    // the preparing text.
    val label = when {
        preparing -> strings.launcherUpdatePreparing
        readyToRestart -> strings.restartAndUpdate
        else -> strings.launcherUpdateChip(version)
    }
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val motion = LocalHfMotion.current
    // Example: readyToRestart=true with preparing=false gives the accented look, but if preparing
    // is also true the chip falls back to the plain style.
    val emphasized = readyToRestart && !preparing
    // There are four targets: mint at alpha 1.0 or 0.9 when emphasized, and 0.22 or 0.13
    // otherwise, with the hovered value the higher one. Changes animate with the theme's motion
    // tween.
    val background by animateColorAsState(
        targetValue = when {
            emphasized && hovered -> HfColors.mint.copy(alpha = 1f)
            emphasized -> HfColors.mint.copy(alpha = 0.9f)
            hovered -> HfColors.mint.copy(alpha = 0.22f)
            else -> HfColors.mint.copy(alpha = 0.13f)
        },
        animationSpec = hfTween(motion),
        label = "update_chip_bg",
    )
    // An emphasized chip is nearly opaque mint, so its text and icon switch to onMint for
    // contrast.
    val contentColor = if (emphasized) HfColors.onMint else HfColors.mint
    // Only preparing disables the chip, and this one flag gates the hand cursor, hover and click
    // below.
    val enabled = !preparing
    // The tooltip always names the version, even while the label shows the preparing or restart
    // text.
    HfTooltip(strings.launcherUpdateAvailable(version)) {
        // The border goes fully transparent when emphasized. A null indication removes the press
        // ripple, which leaves the hover colour change as the only visual feedback.
        HfPill(
            tint = background,
            border = HfColors.mint.copy(alpha = if (emphasized) 0f else 0.38f),
            height = 28.dp,
            modifier = modifier
                .hfHandCursor(enabled)
                .hoverable(interactionSource, enabled)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                ),
        ) {
            // The spinner replaces the icon only while preparing, and it always uses mint because
            // emphasis is off in that state.
            if (preparing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(13.dp),
                    strokeWidth = 2.dp,
                    color = HfColors.mint,
                    trackColor = HfColors.mint.copy(alpha = 0.2f),
                )
            } else {
                Icon(
                    HfIcons.autoAwesome,
                    null,
                    tint = contentColor,
                    modifier = Modifier.size(14.dp),
                )
            }
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = contentColor,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}
