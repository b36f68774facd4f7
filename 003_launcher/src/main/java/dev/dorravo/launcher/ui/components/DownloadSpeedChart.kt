/*
 * Samples the download speed once per second while a download is busy and draws the recent samples
 * as a filled line chart with a rate scale beside it. DownloadSpeedChart keeps the samples in a
 * snapshot list filled by a coroutine, derives a power-of-two ceiling from the peak with
 * speedCeiling, and hands both to drawSpeedChart inside a Canvas. Changing isBusy or the session
 * byte total discards the history and restarts sampling. The side labels show the ceiling, half of
 * it and zero, and the bottom row shows how far back the history reaches.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.download.formatRate
import dev.dorravo.launcher.download.DownloadProgress
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors
import kotlinx.coroutines.delay

@Composable
fun DownloadSpeedChart(
    progress: DownloadProgress,
    isBusy: Boolean,
    modifier: Modifier = Modifier,
) {
    val strings = appStrings()
    // Both keys also key the LaunchedEffect below, so a new session or a busy toggle starts
    // sampling into a fresh, empty list; the snapshot list makes each add recompose the chart.
    val speedHistory = remember(isBusy, progress.sessionTotalBytes) { mutableStateListOf<Long>() }
    // The sampling loop reads this state instead of the progress parameter, so it always sees the
    // latest speed without restarting the effect on every progress update; negative rates are
    // stored as 0.
    val currentSpeed by rememberUpdatedState(progress.bytesPerSecond.coerceAtLeast(0L))

    // Samples the current speed once per second, keeping at most the last 60 samples.
    LaunchedEffect(isBusy, progress.sessionTotalBytes) {
        // isBusy is fixed for this launch; a change cancels and relaunches the effect, so when it
        // turns false the new launch skips the loop.
        while (isBusy) {
            // Dropping the oldest sample before adding makes the window slide left once full.
            if (speedHistory.size == 60) {
                speedHistory.removeAt(0)
            }
            speedHistory.add(currentSpeed)
            delay(1_000L)
        }
    }

    // Null when no samples exist yet, in which case the ceiling falls back to its 64 KiB floor.
    val peakSpeed = speedHistory.maxOrNull()
    val maxSpeed = speedCeiling(peakSpeed ?: 0L)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = strings.downloadSpeedHistory,
                color = HfColors.muted,
                style = MaterialTheme.typography.labelSmall,
            )
            // The peak label is hidden until at least one nonzero sample has been taken.
            if (peakSpeed != null && peakSpeed > 0L) {
                Text(
                    text = strings.downloadPeakSpeed(formatRate(peakSpeed).orEmpty()),
                    color = HfColors.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Canvas(
                modifier = Modifier
                    .weight(1f)
                    .height(96.dp),
            ) {
                drawSpeedChart(speedHistory, maxSpeed, this)
            }

            Column(
                modifier = Modifier
                    .width(70.dp)
                    .height(96.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                // SpaceBetween over the same 96 dp height as the canvas lines these three labels
                // up roughly with the top, middle and bottom grid lines.
                Text(
                    text = formatRate(maxSpeed).orEmpty(),
                    color = HfColors.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = formatRate(maxSpeed / 2L).orEmpty(),
                    color = HfColors.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = "0",
                    color = HfColors.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = if (speedHistory.size > 1) strings.downloadHistorySpan(speedHistory.size - 1) else "",
                color = HfColors.muted,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                text = strings.downloadHistoryNow,
                color = HfColors.muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

// Doubles from 64 KiB until the value covers the peak speed.
private fun speedCeiling(peakSpeed: Long): Long {
    // Example: a peak of 300000 doubles 65536 to 131072, 262144, then 524288 and stops; a peak of
    // 0 returns 65536.
    var maxSpeed = 64L * 1024L
    // The MAX_VALUE / 2 bound stops doubling before it could overflow.
    while (maxSpeed < peakSpeed && maxSpeed < Long.MAX_VALUE / 2L) {
        maxSpeed *= 2L
    }
    return maxSpeed
}

/**
 * Draws the backdrop and grid, then, once two samples exist, an area fill under a polyline with a
 * marker on the newest sample, all scaled so maxSpeed sits at the top of the plot area.
 */
private fun drawSpeedChart(speedHistory: List<Long>, maxSpeed: Long, scope: DrawScope) {
    val left = 0f
    // The plot area is inset 5 dp from the top and bottom of the canvas.
    val top = with(scope) { 5.dp.toPx() }
    val width = scope.size.width
    val height = scope.size.height
    val bottom = height - with(scope) { 5.dp.toPx() }

    scope.drawRoundRect(
        color = HfColors.bg.copy(alpha = 0.35f),
        cornerRadius = CornerRadius(with(scope) { 8.dp.toPx() }, with(scope) { 8.dp.toPx() }),
    )

    val gridColor = HfColors.muted.copy(alpha = 0.14f)
    listOf(0f, 0.5f, 1f).forEach { ratio ->
        val y = top + (bottom - top) * ratio
        scope.drawLine(
            color = gridColor,
            start = Offset(left, y),
            end = Offset(width, y),
            strokeWidth = with(scope) { 1.dp.toPx() },
        )
    }
    listOf(0.25f, 0.5f, 0.75f).forEach { ratio ->
        val x = width * ratio
        scope.drawLine(
            color = gridColor,
            start = Offset(x, top),
            end = Offset(x, bottom),
            strokeWidth = with(scope) { 1.dp.toPx() },
        )
    }

    // One point cannot form a line, and stepX would divide by a lastIndex of zero.
    if (speedHistory.size < 2) {
        return
    }

    // Oldest sample lands at x = 0 and newest at the right edge, e.g. 60 samples step width / 59
    // apart.
    val stepX = width / (speedHistory.lastIndex)
    val linePath = Path()
    val areaPath = Path()

    speedHistory.forEachIndexed { index, speed ->
        val x = index * stepX
        // Speed as a fraction of the ceiling, clamped to the plot area, e.g. 65536 under a 131072
        // ceiling sits halfway between bottom and top.
        val y = bottom - ((speed.toFloat() / maxSpeed.toFloat()).coerceIn(0f, 1f)) * (bottom - top)
        if (index == 0) {
            linePath.moveTo(x, y)
            // The area outline starts on the baseline, rises to the first point, follows the line,
            // then drops back to the baseline at the right edge before closing.
            areaPath.moveTo(x, bottom)
            areaPath.lineTo(x, y)
        } else {
            linePath.lineTo(x, y)
            areaPath.lineTo(x, y)
        }
    }
    areaPath.lineTo(width, bottom)
    areaPath.close()

    // The fill is drawn before the stroke so the line stays on top of it.
    scope.drawPath(
        path = areaPath,
        brush = Brush.verticalGradient(
            colors = listOf(HfColors.mint.copy(alpha = 0.25f), HfColors.mint.copy(alpha = 0.02f)),
            startY = top,
            endY = bottom,
        ),
    )
    scope.drawPath(
        path = linePath,
        color = HfColors.mint,
        style = Stroke(width = with(scope) { 2.dp.toPx() }),
    )

    // Same scaling as the path, so the marker sits on the line's last point, drawn 3 dp in from
    // the right edge as a faint halo and then a solid dot.
    val latestY = bottom - ((speedHistory.last().toFloat() / maxSpeed.toFloat()).coerceIn(0f, 1f)) * (bottom - top)
    scope.drawCircle(
        color = HfColors.mint.copy(alpha = 0.22f),
        radius = with(scope) { 7.dp.toPx() },
        center = Offset(width - with(scope) { 3.dp.toPx() }, latestY),
    )
    scope.drawCircle(
        color = HfColors.mint,
        radius = with(scope) { 3.dp.toPx() },
        center = Offset(width - with(scope) { 3.dp.toPx() }, latestY),
    )
}
