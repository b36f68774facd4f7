/*
 * Deletes one content entry through the service as a suspendable action, publishes the returned
 * summary on success, reports only failures not classed as expected, and then clears the shared
 * updating flag.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.errors.ErrorFilter
import dev.dorravo.launcher.instance.ContentEntry
import dev.dorravo.launcher.instance.ContentSummary
import dev.dorravo.launcher.instance.LauncherInstance
import kotlinx.coroutines.CoroutineScope

internal class ContentEntryDeletion(
    private val service: LauncherService,
    private val instance: LauncherInstance,
    private val entry: ContentEntry,
    private val summary: MutableState<ContentSummary?>,
    private val contentUpdating: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            service.deleteInstanceContent(instance, entry)
        }.onSuccess { summary.value = it }
            .onFailure {
                // Expected failures are dropped without a report, and the previous summary stays
                // on screen.
                if (!ErrorFilter.isExpected(it)) {
                    service.reportError("Delete ${entry.name}", it)
                }
            }
        contentUpdating.value = false
    }
}
