/*
 * Renders a card that shows the state of an install or download, with a main line, an optional
 * detail line, a progress bar and, depending on layout flags, download stats, a speed chart and a
 * cancel button. The two text lines come either from an explicit subtitle or from splitting the
 * title at " — ". The bar gets its fraction from progressFraction applied to the DownloadProgress,
 * and falls back to an indeterminate bar while active. Nothing is drawn when the panel is inactive
 * and has neither progress nor text.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.download.progressFraction
import dev.dorravo.launcher.download.DownloadProgress
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors

@Composable
fun InstallProgressPanel(
    title: String,
    progress: DownloadProgress?,
    active: Boolean,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    dense: Boolean = false,
    onCancel: (() -> Unit)? = null,
    subtitle: String? = null,
) {
    val strings = appStrings()
    // Skips the whole card when there is nothing to show, e.g. active false, progress null, title
    // "" and subtitle null.
    if (!active && progress == null && title.isBlank() && subtitle.isNullOrBlank()) return
    // Null when progress is null or when progressFraction yields null; either case selects the
    // indeterminate branches below.
    val fraction = progress?.let { progressFraction(it) }
    val hasFraction = fraction != null
    val spacing = if (compact) 6.dp else 8.dp
    // A title of the form "task — detail" is shown as a main line and a detail line.
    val splitTitle = title.split(" — ", limit = 2)
    // A non-blank subtitle always becomes the main line, e.g. title "Installing — mods" with no
    // subtitle gives main "Installing" and detail "mods".
    val mainText = when {
        !subtitle.isNullOrBlank() -> subtitle
        splitTitle.size == 2 -> splitTitle[0]
        else -> title
    }
    val subtitleText = when {
        // The title moves to the detail line only when it differs from the subtitle, so the same
        // text is never shown twice.
        !subtitle.isNullOrBlank() && title.isNotBlank() && title != subtitle -> title
        subtitle.isNullOrBlank() && splitTitle.size == 2 -> splitTitle[1]
        else -> null
    }
    // With limit 2 the detail keeps any further separators, e.g. "A — B — C" gives detail "B — C";
    // such a detail hides the stats line.
    val subtitleHasSep = subtitleText?.contains(" — ") == true

    GlassCard(modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
            // The spinner appears only in the full layout, while active and without a known
            // fraction.
            if (active && !hasFraction && !compact) {
                CircularProgressIndicator(color = HfColors.mint, trackColor = Color.White.copy(alpha = 0.07f))
            }
            if (mainText.isNotBlank()) {
                Text(
                    mainText,
                    color = HfColors.text,
                    style = if (compact) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.titleMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (compact) 1 else 2,
                )
            }
            if (!subtitleText.isNullOrBlank()) {
                Text(
                    subtitleText,
                    color = HfColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (compact) 2 else 3,
                )
            }
            // The repeated null check lets the compiler smart-cast fraction, which hasFraction
            // alone does not.
            if (hasFraction && fraction != null) {
                HfLinearProgress(fraction)
                if (progress != null && !subtitleHasSep) {
                    DownloadProgressStatsLine(progress, stacked = compact)
                }
            } else if (active && progress != null && !subtitleHasSep) {
                DownloadProgressStatsLine(progress, stacked = compact)
                LinearProgressIndicator(
                    Modifier.fillMaxWidth(),
                    color = HfColors.mint,
                    trackColor = Color.White.copy(alpha = 0.07f),
                )
            } else if (active) {
                LinearProgressIndicator(
                    Modifier.fillMaxWidth(),
                    color = HfColors.mint,
                    trackColor = Color.White.copy(alpha = 0.07f),
                )
            }
            // The speed chart is limited to the full layout and needs a positive
            // sessionTotalBytes.
            if (!compact && active && progress != null && progress.sessionTotalBytes > 0) {
                DownloadSpeedChart(progress, true, Modifier.fillMaxWidth())
            }
            // The cancel button is offered only in dense mode with a callback, aligned to the
            // right.
            if (dense && onCancel != null) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    GhostButton(strings.cancelOperation, onCancel)
                }
            }
        }
    }
}
