/*
 * Draws a horizontal strip of readiness chips from a ReadinessState, with labels taken from
 * AppStrings. Four chips, for Java, Minecraft, Fabric and the pack, each show a check in mint or a
 * cross in the muted color, depending on one boolean flag. A teal prewarm label is added after
 * them while prewarming is active.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.preflight.ReadinessState
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.theme.HfColors

/**
 * The caller's modifier goes only on the outer row. The chip order here is the order shown on
 * screen.
 */
@Composable
fun ReadinessIndicator(readiness: ReadinessState, strings: AppStrings, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReadinessChip(strings.readinessJava, readiness.javaReady)
        ReadinessChip(strings.readinessMinecraft, readiness.mcReady)
        ReadinessChip(strings.readinessFabric, readiness.fabricReady)
        ReadinessChip(strings.readinessPack, readiness.launcherReady)
        // The prewarm label has no icon and no off state: it is left out entirely when the flag is
        // false.
        if (readiness.prewarmActive) {
            Text(strings.readinessPrewarm, color = HfColors.auroraTeal, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun ReadinessChip(text: String, ok: Boolean) {
    // The icon and the text share this one color, so both switch together when the flag changes.
    val color = if (ok) HfColors.mint else HfColors.muted
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (ok) HfIcons.Check else HfIcons.Close,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = color,
        )
        Text(text, color = color, style = MaterialTheme.typography.labelSmall)
    }
}
