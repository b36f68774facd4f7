/*
 * Draws a full-area prompt panel that fades in and out as the caller toggles visible. Inside a 16
 * dp margin, a rounded panel fills the space. It is mostly opaque and has a mint border. The panel
 * centers a download icon, a title and a subtitle from the localized strings. This composable
 * holds no state of its own, so the caller alone decides when it appears.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors

@Composable
fun MrpackDropOverlay(visible: Boolean, modifier: Modifier = Modifier) {
    val strings = appStrings()
    // When visible turns false, the content stays only until fadeOut finishes. It is then removed
    // from composition rather than just hidden.
    AnimatedVisibility(visible = visible, modifier = modifier, enter = fadeIn(), exit = fadeOut()) {
        Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
            // At 0.92 alpha, the screen underneath shows through faintly. The border is mint at
            // 0.65 alpha.
            Surface(
                modifier = Modifier.fillMaxSize(),
                shape = RoundedCornerShape(20.dp),
                color = HfColors.bg.copy(alpha = 0.92f),
                border = BorderStroke(2.dp, HfColors.mint.copy(alpha = 0.65f)),
            ) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // contentDescription is null, so accessibility services skip the icon and the
                    // title text carries the meaning.
                    Icon(HfIcons.cloudDownload, contentDescription = null, modifier = Modifier.size(48.dp), tint = HfColors.mint)
                    Text(strings.mrpackDropTitle, style = MaterialTheme.typography.titleMedium, color = HfColors.text, modifier = Modifier.padding(top = 16.dp), textAlign = TextAlign.Center)
                    // Unlike the title, this text sets no TextAlign. A subtitle that wraps onto
                    // several lines is start-aligned within the centered column.
                    Text(strings.mrpackDropSubtitle, style = MaterialTheme.typography.bodySmall, color = HfColors.muted, modifier = Modifier.padding(top = 6.dp))
                }
            }
        }
    }
}
