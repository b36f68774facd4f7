/*
 * Runs one content enable toggle through the service as a callable suspend function, writing the
 * returned summary into the shared Compose state or, on a failure that is not ignorable, restoring
 * the snapshot and reporting the error.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.errors.ErrorFilter
import dev.dorravo.launcher.instance.ContentSummary
import dev.dorravo.launcher.instance.LauncherInstance

import kotlinx.coroutines.CoroutineScope

internal class ContentRowToggle(
    private val service: LauncherService,
    private val liveInstance: LauncherInstance,
    private val row: PackDetailListRow,
    private val enabled: Boolean,
    private val summaryDelegate: MutableState<ContentSummary?>,
    private val snapshot: ContentSummary,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = runCatching {
            // The cast throws ClassCastException for a non-Entry row, and runCatching captures
            // that the same way as a service failure.
            service.setInstanceContentEnabled(liveInstance, (row as PackDetailListRow.Entry).entry.contentId, enabled)
        }
        // Success and failure are exclusive, so only one of these two branches runs.
        result.getOrNull()?.let { summaryDelegate.value = it }
        result.exceptionOrNull()?.let { throwable ->
            // Restore the previous summary unless the failure is one that should be silently ignored
            if (!ErrorFilter.isIgnorable(throwable)) {
                summaryDelegate.value = snapshot
                service.reportError("Toggle ${(row as PackDetailListRow.Entry).entry.label}", throwable)
            }
        }
    }
}
