/*
 * Wraps content in a Material3 TooltipBox that shows the given text in a small bordered, shadowed
 * surface. A blank text skips the tooltip and lays the content out in a plain Box with the same
 * modifier. The placement picks the position provider: the library's plain-tooltip provider for
 * Above, or EndTooltipPositionProvider with a 10dp pixel offset for End. The file-level opt-in is
 * needed because TooltipBox and its helpers are experimental.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfRadius

private val tooltipBg = Color(0xF5161D29)
private val tooltipBorder = Color.White.copy(alpha = 0.12f)

@Composable
fun HfTooltip(
    text: String,
    modifier: Modifier = Modifier,
    placement: HfTooltipPlacement = HfTooltipPlacement.Above,
    content: @Composable () -> Unit
) {
    // Blank covers both empty and whitespace-only strings, so such a label turns the tooltip off
    // while the content still gets the caller's modifier.
    if (text.isBlank()) {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart
        ) { content() }
        return
    }

    val density = LocalDensity.current
    // The offset is rounded to whole pixels for the current density, e.g. 10dp at density 2.0
    // gives 20px.
    val offsetPx = with(density) { 10.dp.roundToPx() }

    val provider = when (placement) {
        HfTooltipPlacement.Above -> TooltipDefaults.rememberPlainTooltipPositionProvider()
        // Keyed on offsetPx, so the provider is rebuilt only when a density change alters the
        // pixel offset.
        HfTooltipPlacement.End -> remember(offsetPx) {
            EndTooltipPositionProvider(offsetPx)
        }
    }

    TooltipBox(
        positionProvider = provider,
        tooltip = {
            Surface(
                shape = HfRadius.small,
                color = tooltipBg,
                border = BorderStroke(1.dp, tooltipBorder),
                shadowElevation = 10.dp
            ) {
                Text(
                    text = text,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = HfColors.text,
                    fontWeight = FontWeight.SemiBold
                )
            }
        },
        state = rememberTooltipState(),
        modifier = modifier
    ) {
        content()
    }
}
