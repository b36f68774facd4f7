/*
 * Shows a dialog that loads a project's versions for one instance, lets the user pick one, and
 * then either updates an existing content entry or installs the project. A LaunchedEffect keyed on
 * the project id and a retry counter fills the version list under a 15-second timeout. Loading,
 * error, empty and list states choose what the dialog body shows. Confirming closes the dialog
 * first, then starts an async call on the service, which later reports back through onInstalled.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.instance.ContentCategory
import dev.dorravo.launcher.instance.ContentEntry
import dev.dorravo.launcher.instance.ContentSummary
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.modrinth.ModrinthProjectHit
import dev.dorravo.launcher.modrinth.ModrinthVersionDetail
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * When entry is set, confirm updates that entry, and category is not used. Otherwise a non-null
 * category triggers a fresh install. With neither set, confirm only resets installing after the
 * dialog has been closed.
 */
@Composable
fun VersionPickerDialog(
    service: LauncherService,
    instance: LauncherInstance,
    projectId: String,
    projectTitle: String,
    category: ContentCategory? = null,
    entry: ContentEntry? = null,
    installedVersionId: String? = null,
    onClose: () -> Unit,
    onInstalled: (ContentSummary) -> Unit,
    onLoadError: (String) -> Unit = {},
    dismissible: Boolean = false,
) {
    val strings = appStrings()
    // The list, loading, selection and installing flags are reset by the effect on every reload
    // rather than by remember keys.
    var versions by remember { mutableStateOf<List<ModrinthVersionDetail>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var installing by remember { mutableStateOf(false) }
    // Keying these two on projectId resets the error text and the retry count when a different
    // project is shown.
    var loadError by remember(projectId) { mutableStateOf<String?>(null) }
    // Each increment is a new effect key, so the load runs again even for the same project.
    var retry by remember(projectId) { mutableStateOf(0) }

    // The previous list and selection are cleared before loading, so rows from an earlier project
    // or attempt never show while a new load runs.
    LaunchedEffect(projectId, retry) {
        loading = true
        loadError = null
        versions = emptyList()
        selectedId = null
        try {
            // The load is limited to 15,000 ms, which is 15 seconds. When that time runs out,
            // withTimeout throws TimeoutCancellationException.
            versions = withTimeout(15_000, ModrinthVersionsLoad(service, instance, projectId))
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a subtype of CancellationException, so this clause
            // must stay above the cancellation clause below. Otherwise a timeout would be rethrown
            // instead of shown to the user.
            loadError = strings.versionPickerTimedOut
            onLoadError(strings.versionPickerTimedOut)
        } catch (e: CancellationException) {
            // Any other cancellation, such as a key change or the dialog leaving composition, is
            // rethrown so the coroutine stops without reporting a load error.
            throw e
        } catch (e: Exception) {
            loadError = strings.versionPickerLoadFailed
            onLoadError(strings.versionPickerLoadFailed)
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner never stays on after
            // the effect ends.
            loading = false
        }
    }

    // Dismissing is ignored while an install is starting. Confirm stays disabled until a version
    // is picked and while the picked version equals installedVersionId.
    GlassDialog(
        title = strings.versionPickerTitle(projectTitle),
        onDismiss = { if (!installing) onClose() },
        confirmLabel = strings.install,
        onConfirm = {
            val version = selectedId ?: return@GlassDialog
            if (installing) return@GlassDialog
            installing = true
            onClose()
            val done: (ContentSummary) -> Unit = { onInstalled(it) }
            when {
                // The done callback is passed through as-is, so onInstalled receives whatever
                // summary the service reports when the work finishes.
                entry != null -> service.updateContentEntryAsync(instance, entry, version, onSummary = done)
                category != null -> service.installFromModrinthAsync(
                    instance, projectId, version, category, projectTitle, onSuccess = done,
                )
                else -> installing = false
            }
        },
        confirmEnabled = !installing && selectedId != null && selectedId != installedVersionId,
        dismissible = dismissible,
        modifier = Modifier.widthIn(min = 360.dp, max = 480.dp),
    ) {
        // Branch order matters. A failed load also leaves versions empty, so loadError is checked
        // before the empty case, and loading is checked before both.
        when {
            loading -> Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = HfColors.mint)
                Text(strings.versionPickerLoading, color = HfColors.text)
            }

            loadError != null -> Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                Text(loadError.orEmpty(), color = HfColors.gold, style = MaterialTheme.typography.bodyMedium)
                // Bumping retry changes the LaunchedEffect key, which restarts the load with
                // cleared state.
                GhostButton(strings.versionPickerRetry) { retry++ }
            }

            versions.isEmpty() -> Text(
                strings.versionPickerEmpty,
                color = HfColors.muted, style = MaterialTheme.typography.bodySmall,
            )

            else -> Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                for (version in versions) {
                    // When versionNumber is null, the row falls back to the first 8 characters of
                    // the id, or the whole id if it is shorter.
                    val number = version.versionNumber ?: version.id.take(8)
                    // Joins the loader list with the default ", " and appends the first 10
                    // characters of datePublished, separated by " · ". For example, loaders fabric
                    // and quilt with no date give "fabric, quilt". With no loaders and no date,
                    // meta is empty.
                    val meta = buildList {
                        if (version.loaders.isNotEmpty()) add(version.loaders.joinToString())
                        version.datePublished?.take(10)?.let { add(it) }
                    }.joinToString(" · ")
                    VersionRow(
                        number = number,
                        meta = meta,
                        selected = selectedId == version.id,
                        installed = installedVersionId == version.id,
                        installedBadge = strings.versionPickerInstalledBadge,
                        onClick = { selectedId = version.id },
                    )
                }
            }
        }
    }
}

/** Convenience overload taking a [ModrinthProjectHit]. */
@Composable
fun VersionPickerDialog(
    service: LauncherService,
    instance: LauncherInstance,
    hit: ModrinthProjectHit,
    category: ContentCategory,
    installedVersionId: String? = null,
    onClose: () -> Unit,
    onInstalled: (ContentSummary) -> Unit,
    onLoadError: (String) -> Unit = {},
    dismissible: Boolean = false,
) = VersionPickerDialog(
    service = service,
    instance = instance,
    projectId = hit.project_id,
    projectTitle = hit.title,
    category = category,
    installedVersionId = installedVersionId,
    onClose = onClose,
    onInstalled = onInstalled,
    onLoadError = onLoadError,
    dismissible = dismissible,
)

/**
 * Renders one clickable version row. The number is highlighted in mint and semibold when the row
 * is installed or selected. An installed row also gets a badge next to the number, and a selected
 * row gets a trailing check mark.
 */
@Composable
private fun VersionRow(
    number: String,
    meta: String,
    selected: Boolean,
    installed: Boolean,
    installedBadge: String,
    onClick: () -> Unit,
) {
    val accent = if (installed || selected) HfColors.mint else HfColors.text
    GlassCard(modifier = Modifier.fillMaxWidth(), onClick = onClick) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The weight lets the text column take the remaining width, which keeps the check mark
            // pinned to the right edge.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        number,
                        color = accent,
                        fontWeight = if (installed || selected) FontWeight.SemiBold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    if (installed) {
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = HfColors.mint.copy(alpha = 0.14f),
                            border = BorderStroke(1.dp, HfColors.mint.copy(alpha = 0.4f)),
                        ) {
                            Text(
                                installedBadge,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                color = HfColors.mint,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
                // Skipped for versions with no loaders and no date, so no empty line is drawn.
                if (meta.isNotBlank()) {
                    Text(meta, color = HfColors.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Only the current selection gets the check. The installed state is shown separately
            // by the badge, so one row can show both.
            if (selected) {
                Text("✓", color = HfColors.mint, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
