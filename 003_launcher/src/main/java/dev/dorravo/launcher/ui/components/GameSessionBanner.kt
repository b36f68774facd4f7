/*
 * Renders a status card for one game session from a GameProcessState, picking a title, subtitle
 * and accent colour by precedence: running, stopped by user, no exit code yet, non-zero exit, then
 * clean finish. The crash view (not running, non-zero exit, not user-stopped) adds a recovery
 * hint, the supplied log lines and optional copy-diagnostics and open-logs buttons. The stop
 * button appears only while the session is running. A local "copied" flag, keyed to the session,
 * switches the copy button's label after use.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.launch.GameProcessState
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors

/**
 * Clear in-app feedback for a game session: running (PID), stopped, finished, or crashed/failed.
 */
@Composable
fun GameSessionBanner(
    session: GameProcessState,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
    logLines: List<String> = emptyList(),
    onCopyDiagnostics: (() -> Unit)? = null,
    onOpenLogs: (() -> Unit)? = null,
) {
    val strings = appStrings()
    val exitCode = session.exitCode
    // Only a known, non-zero exit code counts as failure; a null exit code means no result yet and
    // is never treated as a failure.
    val failed = exitCode != null && exitCode != 0
    // User-stopped sessions are excluded, so killing a game that then exits with, say, code 1
    // never shows the crash hint, logs or diagnostic buttons.
    val showCrash = !session.running && failed && !session.stoppedByUser

    // Branch order sets precedence: while running, any exit code is ignored; with running false,
    // stoppedByUser true and exitCode 1, the "stopped" muted title wins over "failed".
    val (title, subtitle, accent) = when {
        session.running -> Triple(
            strings.gameSessionRunning,
            "${session.instanceName} · ${strings.processPid(session.pid)}",
            HfColors.Mint,
        )
        session.stoppedByUser -> Triple(
            strings.gameSessionStopped,
            session.instanceName,
            HfColors.Muted,
        )
        // Not running, not stopped by the user and no exit code yet, so only the generic session
        // title is shown.
        exitCode == null -> Triple(
            strings.gameSessionTitle,
            session.instanceName,
            HfColors.Muted,
        )
        failed -> Triple(
            strings.gameSessionFailed,
            buildString {
                append(session.instanceName)
                append(" · ")
                // This branch is reached only after the exitCode == null branch failed to match,
                // so exitCode is non-null here.
                append(strings.gameSessionExitCode(exitCode))
            },
            HfColors.Gold,
        )
        else -> Triple(
            strings.gameSessionFinished,
            session.instanceName,
            HfColors.Mint,
        )
    }

    // Keying remember on pid, startedAt and exitCode resets the flag for a new run or a new exit,
    // so a "copied" label never carries over from an earlier session.
    var copied by remember(session.pid, session.startedAt, exitCode) { mutableStateOf(false) }

    GlassCard(modifier = modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column the width left over after the stop button, so
                // long subtitles wrap instead of pushing the button off.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(title, style = MaterialTheme.typography.titleSmall, color = accent)
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = HfColors.Muted)
                    if (showCrash) {
                        Text(
                            strings.crashRecoveryHint,
                            style = MaterialTheme.typography.bodySmall,
                            color = HfColors.Muted,
                        )
                    }
                }
                if (session.running) {
                    GhostButton(strings.stopGameShort, onClick = onStop, icon = HfIcons.Stop)
                }
            }
            // Log lines render only in the crash view; an empty list skips the whole block rather
            // than leaving an empty column.
            if (showCrash && logLines.isNotEmpty()) {
                Column(
                    Modifier.fillMaxWidth().padding(top = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    for (line in logLines) {
                        Text(
                            line,
                            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                            color = Color(0xFFF87171),
                            maxLines = 2,
                        )
                    }
                }
            }
            // The action row appears only in the crash view and only if at least one callback is
            // given; each button is dropped on its own when its callback is null.
            if (showCrash && (onCopyDiagnostics != null || onOpenLogs != null)) {
                HfActionRow {
                    if (onCopyDiagnostics != null) {
                        // The label switches after the first click and stays switched until one of
                        // the remember keys changes.
                        val label = if (copied) strings.diagnosticsCopied else strings.copyDiagnostics
                        GlowButton(label, onClick = {
                            onCopyDiagnostics()
                            copied = true
                        })
                    }
                    if (onOpenLogs != null) {
                        GhostButton(strings.crashOpenLogs, onClick = onOpenLogs, icon = HfIcons.Article)
                    }
                }
            }
        }
    }
}
