package dev.dorravo.launcher.ui.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.ui.theme.HfColors

/** Box content that draws nothing (app background). */
internal val appBackgroundEmptyContent: @Composable BoxScope.() -> Unit = {}

/** Box content that draws nothing (pack cover). */
internal val packCoverEmptyContent: @Composable BoxScope.() -> Unit = {}

/** Label shown while a pack's content is being scanned. */
internal val packContentScanLoadingLabel: @Composable AnimatedContentScope.(String) -> Unit = { label ->
    Text(
        text = label,
        color = HfColors.Text,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Shows the logo at the right edge of the launch hero, only when it is at least 980dp wide. */
internal val homeLaunchHeroLogo: @Composable BoxWithConstraintsScope.() -> Unit = {
    if (maxWidth >= 980.dp) {
        // maxWidth is the incoming constraint, not the measured content, so an unbounded width
        // (Infinity) also passes and shows the logo. Below 980dp nothing is emitted and no space
        // is reserved. The 8dp bottom padding lifts the logo slightly above the vertical centre.
        HfLogo(
            Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 56.dp, bottom = 8.dp)
                .alpha(0.92f),
            150.dp,
        )
    }
}
