/*
 * Renders an error report as a danger-toned card with a title, the message, an optional hint, a
 * collapsible monospace technical log, an optional link to a run log, and a row of action buttons.
 * All state is local to the composition. Three remembered flags drive the button labels and the
 * details toggle, and a single scroll state is shared by the log text and its scrollbar. Each
 * optional parameter that is null drops its part of the UI: the link row, the diagnostics button
 * or the close button. The copy action joins the message, hint and details into one clipboard
 * string.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.errors.LauncherScreenError
import dev.dorravo.launcher.platform.ClipboardUtil
import dev.dorravo.launcher.platform.UrlOpener
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfRadius
import dev.dorravo.launcher.ui.theme.HfTone

/**
 * Prominent error panel.
 */
@Composable
fun ErrorPanel(
    report: LauncherScreenError,
    logsUrl: String? = null,
    onClose: (() -> Unit)? = null,
    onDiagnostics: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Set to true by the first copy click and never set back, so the label stays "copied" for as
    // long as this composition lives; remember has no key, so it is not reset when a different
    // report is passed in.
    var copied by remember { mutableStateOf(false) }
    // Set only after onDiagnostics returns, so the label switches once the caller's action has
    // run; like copied, it never resets.
    var diagnosticsCopied by remember { mutableStateOf(false) }
    // Toggled by the details button, but it only shows the log when technicalDetails is non-blank.
    var showDetails by remember { mutableStateOf(false) }
    // Shared by the log text's verticalScroll and the scrollbar adapter, so the scrollbar tracks
    // the text's position; a separate state would leave the bar detached from the content.
    val detailsScroll = rememberScrollState()
    val strings = appStrings()
    // This one tone colours the icon tile, the title, the 5% background tint and the 38% border.
    val tone = HfTone.Danger
    // The shadow comes before clip so it is drawn outside the clipped card. The two backgrounds
    // stack: the opaque surface first, then the translucent tint over it.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 28.dp,
                    shape = HfRadius.card,
                    ambientColor = Color.Black,
                    spotColor = Color.Black,
                )
                .clip(HfRadius.card)
                .background(HfColors.surface2)
                .background(tone.color.copy(alpha = 0.05f))
                .border(1.dp, tone.color.copy(alpha = 0.38f), HfRadius.card),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            HfIconTile(
                HfIcons.warning,
                tone,
                size = 34.dp,
            )
            // weight(1f) gives the text column whatever width is left after the icon tile and the
            // optional close button.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        strings.errorPanelTitle,
                        color = tone.color,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        report.message,
                        color = HfColors.text,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // A null hint adds no line at all.
                    report.hint?.let {
                        Text(
                            it,
                            color = HfColors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // Technical log: inline scrollable block inside the panel
                // (not a dialog).
                AnimatedVisibility(
                    visible = showDetails && !report.technicalDetails.isNullOrBlank(),
                ) {
                    // The outer cap is 170dp, and the inner text is capped at 150dp plus 8dp top
                    // and 8dp bottom padding (166dp total), so the box never clips the scrolling
                    // text.
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .heightIn(max = 170.dp)
                                .clip(HfRadius.medium)
                                .background(HfColors.surface3)
                                .border(1.dp, HfColors.hairline, HfRadius.medium)
                                .padding(start = 10.dp, top = 8.dp, bottom = 8.dp),
                    ) {
                        // Makes the log selectable, so a user can copy only part of it.
                        SelectionContainer {
                            // orEmpty only satisfies the type, because the visibility condition
                            // already requires non-blank details. The 14dp end padding keeps the
                            // text clear of the 12dp scrollbar gutter.
                            Text(
                                report.technicalDetails.orEmpty(),
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .heightIn(max = 150.dp)
                                        .verticalScroll(detailsScroll)
                                        .padding(end = 14.dp),
                                color = HfColors.textSecondary,
                                fontFamily = FontFamily.Monospace,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Passing detailsScroll.value reads the offset during composition, so this
                        // recomposes on every scroll change.
                        HfAutoHideVerticalScrollbar(
                            adapter = rememberScrollbarAdapter(detailsScroll),
                            isScrollInProgress = detailsScroll.isScrollInProgress,
                            scrollPositionKey = detailsScroll.value,
                            modifier = Modifier.align(Alignment.CenterEnd),
                            style = HfCompactScrollbarStyle,
                            gutterWidth = 12.dp,
                        )
                    }
                }

                // Link to the full run log.
                logsUrl?.let { url ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The trailing space separates the label from the URL that follows it.
                        Text(
                            strings.errorPanelLogsAlsoIn + " ",
                            color = HfColors.muted,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // Kept to one line with an ellipsis, so a long URL cannot grow the panel's
                        // height.
                        Text(
                            url,
                            modifier =
                                Modifier.hfHandCursor().clickable {
                                    // The URL is handed over exactly as received, with no check
                                    // here.
                                    UrlOpener.LinkOpener.open(url)
                                },
                            color = HfColors.mint,
                            style = MaterialTheme.typography.labelMedium,
                            textDecoration = TextDecoration.Underline,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }

                // FlowRow wraps the buttons onto further rows when the panel is narrow.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The label and icon both switch on copied, so a single flag keeps them
                    // consistent.
                    GhostButton(
                        text = if (copied) strings.errorPanelCopied else strings.errorPanelCopy,
                        onClick = {
                            val text =
                                buildString {
                                    // For message "Launch failed", hint "Check Java" and details
                                    // "trace", the text is "Launch failed\nCheck Java\n\ntrace".
                                    // The extra newline puts a blank line before the details.
                                    append(report.message).append('\n')
                                    report.hint?.let { append(it).append('\n') }
                                    // Unlike the details button, this uses a plain null check, so
                                    // blank details are still appended after the separating
                                    // newline.
                                    report.technicalDetails?.let { append('\n').append(it) }
                                }
                            ClipboardUtil.copy(text)
                            copied = true
                        },
                        icon = if (copied) HfIcons.check else HfIcons.contentCopy,
                    )
                    // Optional diagnostics action supplied by the caller.
                    if (onDiagnostics != null) {
                        // Shown only when the caller supplies onDiagnostics. What is done or
                        // copied is up to that callback.
                        GhostButton(
                            text =
                                if (diagnosticsCopied) {
                                    strings.errorPanelDiagnosticsCopied
                                } else {
                                    strings.errorPanelDiagnostics
                                },
                            onClick = {
                                onDiagnostics()
                                diagnosticsCopied = true
                            },
                            icon = HfIcons.accountTree,
                        )
                    }
                    // Uses the same non-blank test as the visibility condition, so the toggle
                    // never appears when there is nothing to reveal.
                    if (!report.technicalDetails.isNullOrBlank()) {
                        GhostButton(
                            text = if (showDetails) strings.errorPanelHideDetails else strings.errorPanelShowDetails,
                            onClick = { showDetails = !showDetails },
                            selected = showDetails,
                            icon = if (showDetails) HfIcons.expandLess else HfIcons.expandMore,
                        )
                    }
                }
            }
            // As the Row's last child under Alignment.Top, the close button sits at the top-right
            // corner, and it appears only when onClose is given.
            if (onClose != null) {
                IconGhostButton(HfIcons.close, strings.errorPanelClose, onClick = onClose)
            }
        }
    }
}
