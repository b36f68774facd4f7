/*
 * Shows a dialog that recommends updating the launcher. The confirm button runs onAction, the
 * dismiss button runs onClose, and both take their labels from the localized strings. The body
 * text names the remote and current versions. The dismissible flag, false by default, is passed to
 * GlassDialog unchanged.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.update.LauncherUpdateInfo

@Composable
fun LauncherUpdateRecommendedDialog(
    info: LauncherUpdateInfo,
    onClose: () -> Unit,
    onAction: () -> Unit,
    dismissible: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val strings = appStrings()
    GlassDialog(
        title = strings.launcherUpdateRecommendedTitle,
        onConfirm = onAction,
        confirmLabel = strings.launcherUpdateRecommendedAction,
        onDismiss = onClose,
        dismissLabel = strings.launcherUpdateRecommendedClose,
        dismissible = dismissible,
        modifier = modifier,
    ) {
        // The remote version goes first and the current version second, so swapping them would
        // print the versions in the wrong places.
        Text(
            text = strings.launcherUpdateRecommendedBody(info.remoteVersion, info.currentVersion),
            style = MaterialTheme.typography.bodySmall,
            color = HfColors.muted,
        )
    }
}
