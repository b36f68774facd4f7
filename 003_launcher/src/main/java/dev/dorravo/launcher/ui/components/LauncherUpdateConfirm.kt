/*
 * Builds the confirmation dialog for a launcher self-update by filling a GlassDialog with text
 * from appStrings() and version numbers from the LauncherUpdateInfo. The confirm button calls
 * onConfirm. onDismiss is passed straight through, and dismissible follows cancelable, so with the
 * default of false the dialog is built as not dismissible.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.update.LauncherUpdateInfo

/**
 * Confirmation shown before restarting into a newer launcher release.
 * [cancelable] is handed to the dialog and decides whether the user can
 * dismiss it without updating.
 */
@Composable
fun LauncherUpdateConfirmDialog(
    info: LauncherUpdateInfo,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    cancelable: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val strings = appStrings()
    // The title carries the remote version and the body shows the current one, so the user sees
    // both ends of the update.
    GlassDialog(
        title = strings.launcherUpdateConfirmTitle(info.remoteVersion),
        onDismiss = onDismiss,
        confirmLabel = strings.restartAndUpdate,
        onConfirm = onConfirm,
        modifier = modifier,
        dismissible = cancelable,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                strings.launcherUpdateConfirmBody,
                style = MaterialTheme.typography.bodySmall,
                color = HfColors.muted,
            )
            // The current version sits under the body in the smaller labelSmall style.
            Text(
                strings.launcherUpdateCurrentVersion(info.currentVersion),
                style = MaterialTheme.typography.labelSmall,
                color = HfColors.muted,
            )
        }
    }
}
