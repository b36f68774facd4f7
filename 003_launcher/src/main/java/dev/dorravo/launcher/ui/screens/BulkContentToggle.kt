/*
 * Applies one enabled or disabled setting to a list of content entries as a suspendable action,
 * then publishes the resulting content summary into shared Compose state. Entries are toggled one
 * by one in list order through the service. The shared updating flag is cleared when the action
 * ends, whether it succeeded or failed.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.errors.ErrorFilter
import dev.dorravo.launcher.instance.ContentEntry
import dev.dorravo.launcher.instance.ContentSummary
import dev.dorravo.launcher.instance.LauncherInstance
import kotlinx.coroutines.CoroutineScope

internal class BulkContentToggle(
    private val targets: List<ContentEntry>,
    private val service: LauncherService,
    private val instance: LauncherInstance,
    private val summary: MutableState<ContentSummary?>,
    private val enabled: Boolean,
    private val contentUpdating: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            runCatching {
                // Keep the last summary returned by a toggle; rescan only if none came back.
                var latest: ContentSummary? = null
                for (target in targets) {
                    val updated = service.setInstanceContentEnabled(instance, target.contentId, enabled)
                    if (updated != null) {
                        latest = updated
                    }
                }
                // With three targets where only the second toggle returns a summary, that summary
                // is published and no scan runs; with an empty target list, the scan result is
                // published.
                latest ?: service.scanInstanceContent(instance)
            }.onSuccess { summary.value = it }
                .onFailure {
                    if (!ErrorFilter.isExpected(it)) {
                        service.reportError("Bulk toggle content", it)
                        // Unexpected failures rescan so the screen shows the instance's current
                        // content after a partial run; expected failures leave the summary
                        // unchanged.
                        summary.value = service.scanInstanceContent(instance)
                    }
                }
        } finally {
            // In finally so the flag is cleared even if the error report or the recovery rescan
            // throws.
            contentUpdating.value = false
        }
    }
}
