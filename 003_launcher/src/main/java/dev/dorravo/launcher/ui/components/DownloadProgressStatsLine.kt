/*
 * Turns a DownloadProgress into short text labels and lays them out under an optional file-count
 * line. The size uses whole-session byte totals when more than one file is involved and the
 * current file's bytes otherwise. With stacked set, size, speed and ETA are joined into one
 * ellipsized line. Otherwise they appear as three weighted DownloadMetric columns, with "—"
 * standing in for any missing value. The separate formatPrepareButtonLabel strips trailing dots
 * from a label and adds the percentage when it is known.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.download.DownloadProgress
import dev.dorravo.launcher.download.formatBytes
import dev.dorravo.launcher.download.formatRate
import dev.dorravo.launcher.download.progressPercent
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors

/**
 * Compact transfer stats for a download: file count, transferred size, speed and remaining time.
 *
 * Shown either as a single text line ([stacked]) or as a row of three labelled metrics.
 */
@Composable
fun DownloadProgressStatsLine(
    progress: DownloadProgress,
    modifier: Modifier = Modifier,
    /** One line, ellipsized, smaller type. */
    stacked: Boolean = false,
) {
    val strings = appStrings()
    // The count appears only for multi-file sessions; a single-file download gets no count line.
    val countLabel = if (progress.total > 1) {
        strings.downloadProgressCount(progress.completed, progress.total)
    } else {
        null
    }
    // With several files, use the overall totals instead of the current file's.
    val transferredBytes = if (progress.total > 1) progress.sessionDownloadedBytes else progress.currentFileBytes
    val totalBytes = if (progress.total > 1) progress.sessionTotalBytes else progress.currentFileTotalBytes
    // There are three cases: a known total gives "done / total", only transferred bytes gives that
    // figure alone, and zero for both gives no size label.
    val sizeLabel = when {
        totalBytes > 0L -> "${formatBytes(transferredBytes)} / ${formatBytes(totalBytes)}"
        transferredBytes > 0L -> formatBytes(transferredBytes)
        else -> null
    }
    // formatRate may return null, and the code here reads that as having no speed to show.
    val speedLabel = formatRate(progress.bytesPerSecond)
    val etaSeconds = progress.estimatedSecondsRemaining
    // Null, zero or negative estimates give no ETA. For example, 3725 s gives h=1, m=2, s=5 and
    // prints "~1:02:05", while 125 s prints "~2:05".
    val etaLabel = if (etaSeconds != null && etaSeconds > 0L) {
        val h = etaSeconds / 3600
        val m = (etaSeconds % 3600) / 60
        val s = etaSeconds % 60
        buildString {
            if (h > 0) {
                append(String.format("~%d:%02d:%02d", h, m, s))
            } else {
                append(String.format("~%d:%02d", m, s))
            }
        }
    } else {
        null
    }
    // This is clamped at zero so that a transferred count above the total never produces a
    // negative remaining size.
    val remainingBytes = (totalBytes - transferredBytes).coerceAtLeast(0L)

    // The whole component renders nothing when count, size and speed are all missing; an ETA on
    // its own does not keep it visible.
    if (countLabel == null && sizeLabel == null && speedLabel == null) return

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (countLabel != null) {
            Text(
                countLabel,
                color = HfColors.muted,
                style = if (stacked) {
                    MaterialTheme.typography.labelSmall
                } else {
                    MaterialTheme.typography.bodySmall
                },
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The count line above is shared by both layouts; only the size, speed and ETA
        // presentation differs.
        if (stacked) {
            // Single line: size · speed · ETA.
            val line = listOfNotNull(
                sizeLabel,
                speedLabel,
                etaLabel?.let { strings.downloadEta(it) },
            ).joinToString(" · ")
            // The joined line can be empty when only the count is available, and then no second
            // Text is emitted.
            if (line.isNotEmpty()) {
                Text(
                    line,
                    color = HfColors.muted,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weights 1.3 : 1 : 1 give the transferred column a bit more width than speed
                // and remaining.
                DownloadMetric(
                    label = strings.downloadTransferredLabel,
                    value = sizeLabel ?: "—",
                    modifier = Modifier.weight(1.3f),
                )
                DownloadMetric(
                    label = strings.downloadSpeedLabel,
                    value = speedLabel ?: "—",
                    modifier = Modifier.weight(1f),
                )
                DownloadMetric(
                    label = strings.downloadRemainingLabel,
                    value = etaLabel ?: "—",
                    modifier = Modifier.weight(1f),
                    hint = if (totalBytes > 0L && remainingBytes > 0L) {
                        formatBytes(remainingBytes)
                    } else {
                        null
                    },
                )
            }
        }
    }
}

/**
 * Stacks a muted label over a single-line, ellipsized value, with an optional muted hint below;
 * the label and hint may wrap.
 */
@Composable
private fun DownloadMetric(
    label: String,
    value: String,
    modifier: Modifier,
    hint: String? = null,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            label,
            color = HfColors.muted,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            value,
            color = HfColors.text,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
        if (hint != null) {
            Text(
                hint,
                color = HfColors.muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Prepare/download button text: the label without trailing dots or ellipsis,
 * plus the download percentage when it is known.
 */
fun formatPrepareButtonLabel(label: String?, progress: DownloadProgress?): String {
    // pct is null when there is no progress or when progressPercent gives none.
    val pct = progress?.let { progressPercent(it) }
    // A null label returns "…" at once, even if a percentage exists. For example, "Downloading..."
    // with pct 42 becomes "Downloading (42%)".
    val verb = label?.trim()?.trimEnd('.', '…', '.') ?: return "…"
    return if (pct != null) "$verb ($pct%)" else verb
}
