/*
 * Shows the game's log output as a searchable list that can be filtered by level, and follows the
 * newest line as it arrives. LogsScreen collects the live line buffer and the process state from
 * the service. It uses either that buffer or a snapshot text read from the service, turns each
 * line into a LogEntry through parseLogLine, narrows the entries with matches and the search
 * query, and draws them in a lazy list tinted by color. The screen state is shared between these
 * steps: liveOnly decides which source is used, and the header buttons switch between the two
 * modes. ProcessStatus shows the current game process and lets the user stop it while it runs.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.distinctUntilChanged

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.browser.ClipboardUtil
import dev.dorravo.launcher.browser.DesktopFiles
import dev.dorravo.launcher.launch.GameProcessState
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.GlassCard
import dev.dorravo.launcher.ui.components.HfFilterChip
import dev.dorravo.launcher.ui.components.HfIcons
import dev.dorravo.launcher.ui.components.HfPageHeader
import dev.dorravo.launcher.ui.components.HfSearchField
import dev.dorravo.launcher.ui.components.HfTabItem
import dev.dorravo.launcher.ui.components.HfTabs
import dev.dorravo.launcher.ui.components.ScrollableLazyPage
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfRadius
import dev.dorravo.launcher.ui.theme.hfSurface3

@Composable
fun LogsScreen(service: LauncherService, modifier: Modifier = Modifier) {
    val liveLog by service.liveLog.collectAsState()
    val process by service.gameProcess.collectAsState()
    // An empty snapshot means none has been read or it was cleared; it is only read while liveOnly
    // is false, and the screen starts in live mode.
    var snapshot by remember { mutableStateOf("") }
    var liveOnly by remember { mutableStateOf(true) }
    var filter by remember { mutableStateOf(LogFilter.All) }
    var query by remember { mutableStateOf("") }
    var copied by remember { mutableStateOf(false) }
    // Set by the tail-following flow below, and it decides whether new entries trigger an
    // automatic scroll.
    var stickToBottom by remember { mutableStateOf(true) }
    val strings = appStrings()
    val listState = rememberLazyListState()

    // Restarts on every new buffered line and on any exit-code change, so in snapshot mode the
    // snapshot is read again as output grows; in live mode it does nothing.
    LaunchedEffect(liveLog.size, process?.exitCode) {
        if (!liveOnly) snapshot = service.readLogSnapshot()
    }

    // Live mode parses every buffered line, blank ones included; snapshot mode splits the text
    // into trimmed, non-blank lines and falls back to the joined live buffer when the snapshot is
    // blank.
    val entries = remember(liveOnly, liveLog, snapshot) {
        if (liveOnly) {
            liveLog.map { parseLogLine(it) }
        } else {
            parseLogLines(snapshot.ifBlank { liveLog.joinToString("\n") })
        }
    }
    // A blank query keeps every entry; otherwise it is a case-insensitive substring match on the
    // whole line.
    val q = query.trim()
    val filtered = remember(entries, filter, q) {
        entries.filter { matches(it, filter) && (q.isEmpty() || it.text.contains(q, ignoreCase = true)) }
    }

    // Keep following the tail while the last visible item is within two of the end.
    LaunchedEffect(listState) {
        // Counts as at the bottom when the list is empty or the last visible index is within two
        // of the end, e.g. 100 items with index 98 visible gives true, and index 97 gives false.
        snapshotFlow {
            val info = listState.layoutInfo
            // With nothing laid out, index 0 is used, which is at the bottom only for lists of two
            // items or fewer.
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            info.totalItemsCount == 0 || last >= info.totalItemsCount - 2
        }
            .distinctUntilChanged()
            .collect { stickToBottom = it }
    }
    // Keyed on the count and on stickToBottom, so it also scrolls when the user returns to the
    // tail; while scrolled up, new lines do not move the view.
    LaunchedEffect(filtered.size, stickToBottom) {
        if (stickToBottom && filtered.isNotEmpty()) listState.animateScrollToItem(filtered.lastIndex.coerceAtLeast(0))
    }

    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        HfPageHeader(
            title = strings.logsTitle,
            modifier = Modifier.padding(top = 16.dp),
            subtitle = strings.logsSubtitle,
            maxWidth = 1100.dp,
        ) {
            // Switches to snapshot mode and reads right away instead of waiting for the effect
            // above, which only fires on a new line or an exit-code change.
            GhostButton(strings.logsRefresh, { liveOnly = false; snapshot = service.readLogSnapshot() }, icon = HfIcons.refresh)
            // Empties the service buffer, drops any snapshot and goes back to live mode, so the
            // list shows only lines that arrive after this.
            GhostButton(strings.logsClearBuffer, { service.clearLiveLog(); snapshot = ""; liveOnly = true }, icon = HfIcons.delete)
            GhostButton(strings.logsOpenFolder, { DesktopFiles.openFolder(service.logsDirectoryPath()) }, icon = HfIcons.folderOpen)
            // Nothing here sets copied back to false, so the label and icon keep showing the
            // copied state for as long as the screen stays composed.
            GhostButton(
                if (copied) strings.diagnosticsCopied else strings.copyDiagnostics,
                {
                    ClipboardUtil.copyToClipboard(service.buildDiagnosticsReport())
                    copied = true
                },
                icon = if (copied) HfIcons.check else HfIcons.contentCopy,
            )
        }

        // The status card appears only when the service reports a process state.
        process?.let { proc -> GlassCard(Modifier.fillMaxWidth()) { ProcessStatus(proc, onStop = service::stopGame) } }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // Badge counts come from all entries before the search query is applied, so they do
            // not shrink while typing; the tab order follows the LogFilter entry order.
            HfTabs(
                items = LogFilter.entries.map { HfTabItem(label(it), badge = entries.count { e -> matches(e, it) }.toString()) },
                selectedIndex = LogFilter.entries.indexOf(filter),
                onSelect = { filter = LogFilter.entries[it] },
            )
            HfSearchField(
                query = query,
                onQueryChange = { query = it },
                placeholder = strings.logsSearchPlaceholder,
                modifier = Modifier,
                true,
                true,
            )
        }

        Column(
            Modifier.fillMaxWidth().weight(1f).padding(bottom = 16.dp)
                .clip(HfRadius.card)
                .background(hfSurface3())
                .border(1.dp, HfColors.hairline, HfRadius.card)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // The two messages cover having no lines at all versus lines that the filter or query
            // hides; the second one names the filter even when it is the query that emptied the
            // list.
            if (filtered.isEmpty()) {
                Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        if (entries.isEmpty()) strings.logsEmpty else strings.logsEmptyForFilter(label(filter)),
                        color = HfColors.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    if (entries.isEmpty()) {
                        Text(strings.logsEmptyHint, color = HfColors.muted, style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Does the same as the header's refresh: snapshot mode and an
                            // immediate read.
                            GhostButton(strings.logsRetry, { liveOnly = false; snapshot = service.readLogSnapshot() }, icon = HfIcons.refresh)
                            GhostButton(
                                if (copied) strings.diagnosticsCopied else strings.copyDiagnostics,
                                { ClipboardUtil.copyToClipboard(service.buildDiagnosticsReport()); copied = true },
                            )
                        }
                    }
                }
            } else {
                ScrollableLazyPage(Modifier.fillMaxSize(), listState) {
                    items(filtered.size) { index ->
                        val entry = filtered[index]
                        Text(
                            text = entry.text,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
                            color = color(entry),
                            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun label(filter: LogFilter): String {
    val strings = appStrings()
    return when (filter) {
        LogFilter.All -> strings.logsFilterAll
        LogFilter.Error -> strings.logsFilterError
        LogFilter.Warn -> strings.logsFilterWarn
        LogFilter.Info -> strings.logsFilterInfo
    }
}

/**
 * The first matching rule wins, and every check ignores case, so "[WARN] Error: x" and "[GAME]
 * java.io.IOException" both become Error, because the Error checks come before the Warn and Game
 * checks.
 */
internal fun parseLogLine(line: String): LogEntry {
    val level = when {
        line.contains("[ERROR]", true) || line.contains(" ERROR ", true) ||
            line.contains("Exception", true) || line.contains("Error:", true) -> LogLevel.Error
        line.contains("[WARN", true) || line.contains(" WARNING ", true) -> LogLevel.Warn
        line.contains("[GAME]", true) -> LogLevel.Game
        line.contains("[INFO]", true) -> LogLevel.Info
        else -> LogLevel.Other
    }
    return LogEntry(level = level, text = line)
}

/**
 * Stripping trailing whitespace also removes a carriage return left over from CRLF line ends.
 */
private fun parseLogLines(raw: String): List<LogEntry> =
    raw.lineSequence()
        .map { it.trimEnd() }
        .filter { it.isNotBlank() }
        .map { parseLogLine(it) }
        .toList()

/**
 * Info also takes Game and Other, so every entry falls under All and under exactly one of Error,
 * Warn and Info; the three level counts therefore add up to the All count.
 */
private fun matches(entry: LogEntry, filter: LogFilter): Boolean =
    when (filter) {
        LogFilter.All -> true
        LogFilter.Error -> entry.level == LogLevel.Error
        LogFilter.Warn -> entry.level == LogLevel.Warn
        LogFilter.Info ->
            entry.level == LogLevel.Info || entry.level == LogLevel.Game || entry.level == LogLevel.Other
    }

@Composable
private fun LogFilterChip(text: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    HfFilterChip(label = "$text ($count)", selected = selected, onClick = onClick)
}

private fun color(entry: LogEntry): Color =
    when (entry.level) {
        LogLevel.Error -> HfColors.danger
        LogLevel.Warn -> HfColors.gold
        LogLevel.Game -> HfColors.auroraTeal
        LogLevel.Info -> HfColors.muted
        LogLevel.Other -> HfColors.text.copy(alpha = 0.85f)
    }

/**
 * The status is chosen in this order: running, then stopped by the user, then no exit code, then
 * exit 0, and otherwise failed with the code; for example exit 1 after a user stop reads as
 * stopped.
 */
@Composable
private fun ProcessStatus(process: GameProcessState, onStop: () -> Unit) {
    val strings = appStrings()
    val exitCode = process.exitCode
    val clean = exitCode == 0
    val status =
        when {
            process.running -> strings.gameStatusRunning
            process.stoppedByUser -> strings.gameStatusStopped
            exitCode == null -> strings.gameStatusUnknown
            clean -> strings.gameStatusFinished
            else -> strings.gameStatusFailed(exitCode)
        }
    val statusColor =
        when {
            process.running -> HfColors.mint
            // Gold appears only for a non-zero exit the user did not cause; a clean finish, a user
            // stop or an unknown exit code stays muted.
            exitCode != null && exitCode != 0 && !process.stoppedByUser -> HfColors.gold
            else -> HfColors.muted
        }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Column {
            Text("${process.instanceName} · $status", color = statusColor, style = MaterialTheme.typography.titleSmall)
            Text(strings.processPid(process.pid), color = HfColors.muted, style = MaterialTheme.typography.bodySmall)
            Text(process.logFile, color = HfColors.muted, style = MaterialTheme.typography.bodySmall)
        }
        // The stop button is offered only while the process is running.
        if (process.running) {
            GhostButton(strings.stopGameShort, onStop, icon = HfIcons.stop)
        }
    }
}
