/*
 * Draws the window header's download chip, running-game badge and bottom progress line from
 * caller-supplied state; none of them keeps its own state besides the line's animation. The chip's
 * dropdown is controlled by expanded, and both a click on the chip and a dismissal call onToggle,
 * so the parent must flip expanded for the menu to open or close. Progress text and fractions come
 * from progressPercent and progressFraction.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.download.DownloadProgress
import dev.dorravo.launcher.download.progressFraction
import dev.dorravo.launcher.download.progressPercent
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.hfMuted
import dev.dorravo.launcher.update.PackInstallQueue

// Виджеты шапки окна: чип загрузок, значок запущенной игры, полоса прогресса по нижнему краю.

/**
 * Чип загрузок в шапке: пока идёт работа ([active]) или в очереди есть сборки — процент и подпись
 * ([title]); нажатие на чип — [onToggle] (показать / скрыть панель загрузки). Открытая панель
 * ([expanded]) показывает подробность ([subtitle]), ход загрузки и очередь сборок: крестик у сборки
 * — [onRemoveQueued]; «Отмена» ([onCancel]) — только когда текущую операцию можно прервать ([cancelable]).
 */
@Composable
fun DownloadHeaderChip(
    active: Boolean,
    expanded: Boolean,
    progress: DownloadProgress?,
    title: String,
    subtitle: String?,
    cancelable: Boolean,
    onCancel: () -> Unit,
    packQueue: List<PackInstallQueue.Entry> = emptyList(),
    onRemoveQueued: (String) -> Unit = {},
    onToggle: () -> Unit = {},
) {
    // The chip stays visible while idle if packs are still queued.
    if (!active && packQueue.isEmpty()) return
    val strings = appStrings()
    val percent = progress?.let { progressPercent(it) }
    Box {
        HfPill(
            modifier = Modifier.hfHandCursor().clickable(onClick = onToggle),
            tint = HfColors.mint.copy(alpha = if (expanded) 0.18f else 0.10f),
            border = HfColors.mint.copy(alpha = 0.35f),
            height = 28.dp,
        ) {
            // A spinner shows active work; the static cloud icon appears when only the queue keeps
            // the chip visible.
            if (active) {
                CircularProgressIndicator(Modifier.size(12.dp), color = HfColors.mint, strokeWidth = 1.5.dp)
            } else {
                Icon(HfIcons.cloudDownload, null, tint = HfColors.mint, modifier = Modifier.size(14.dp))
            }
            Text(
                buildString {
                    // Example label: title "Mods", 42%, two queued entries gives "Mods · 42% · "
                    // followed by the queue count text; a blank title falls back to the generic
                    // label.
                    append(title.ifBlank { strings.downloadActivityLabel })
                    if (percent != null) append(" · $percent%")
                    if (packQueue.isNotEmpty()) append(" · ${strings.queueMoreCount(packQueue.size)}")
                },
                modifier = Modifier.widthIn(max = 260.dp),
                color = HfColors.mint,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Dismissing the menu calls the same toggle as the chip, so closing relies on the parent
        // setting expanded to false.
        DropdownMenu(expanded = expanded, onDismissRequest = onToggle) {
            Column(Modifier.widthIn(min = 240.dp, max = 360.dp).padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(title.ifBlank { strings.downloadActivityLabel }, color = HfColors.text, style = MaterialTheme.typography.labelLarge)
                if (!subtitle.isNullOrBlank()) Text(subtitle, color = hfMuted(), style = MaterialTheme.typography.bodySmall)
                if (progress != null) {
                    // When progressFraction yields null the bar is drawn empty.
                    HfLinearProgress(progress = progressFraction(progress) ?: 0f)
                    DownloadProgressStatsLine(progress, stacked = true)
                }
                if (packQueue.isNotEmpty()) {
                    HfEyebrow(strings.queueUpNext)
                    for (entry in packQueue) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(entry.title, color = HfColors.text, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Removal is keyed by packId, not by the displayed title.
                            IconGhostButton(HfIcons.close, strings.queueRemove, onClick = { onRemoveQueued(entry.packId) })
                        }
                    }
                }
                // The cancel button is shown only when cancelable is true, even while work is
                // active.
                if (cancelable) GhostButton(strings.cancelOperation, onCancel)
            }
        }
    }
}

/** Значок запущенной игры в шапке: зелёная точка, название сборки и кнопка «Остановить». */
@Composable
fun RunningInstanceBadge(instanceName: String, onStop: () -> Unit, modifier: Modifier = Modifier) {
    val strings = appStrings()
    // A pill holding a dot, the instance name cut off at 180 dp, and a stop icon.
    HfPill(modifier = modifier, tint = HfColors.mint.copy(alpha = 0.08f), border = HfColors.mint.copy(alpha = 0.3f), height = 28.dp) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(HfColors.mint))
        Text(instanceName, color = HfColors.text, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 180.dp))
        // The stop icon alone is clickable, and its tooltip uses the same text as its content
        // description.
        HfTooltip(strings.stopGameShort) {
            Icon(
                HfIcons.stop,
                strings.stopGameShort,
                tint = HfColors.danger,
                modifier = Modifier.size(16.dp).hfHandCursor().clickable(onClick = onStop),
            )
        }
    }
}

/**
 * Полоса прогресса по нижнему краю шапки: доля скачанного, а пока она неизвестна — бегущий отрезок.
 * Без работы ([active] = false) не рисуется.
 */
@Composable
fun ChromeProgressLine(active: Boolean, progress: DownloadProgress?, modifier: Modifier = Modifier) {
    // Returning here means no transition is created and nothing is drawn while idle.
    if (!active) return
    val fraction = progress?.let { progressFraction(it) }
    val transition = rememberInfiniteTransition(label = "chromeProgress")
    val sweep by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart),
        label = "chromeProgressSweep",
    )
    Canvas(modifier.fillMaxWidth().height(2.dp)) {
        val brush = Brush.horizontalGradient(listOf(HfColors.mint, HfColors.auroraTeal))
        if (fraction != null) {
            // The fraction is clamped, so values outside 0..1 still draw within the line.
            drawRect(brush, size = Size(size.width * fraction.coerceIn(0f, 1f), size.height))
        } else {
            val segment = size.width * 0.25f
            // Example: width 400 gives a 100 px segment and x = 500·sweep − 100, from −100 (just
            // off the left edge) to 400 (just past the right edge), restarting every 1400 ms.
            val x = (size.width + segment) * sweep - segment
            drawRect(brush, topLeft = Offset(x, 0f), size = Size(segment, size.height))
        }
    }
}
