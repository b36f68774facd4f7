/*
 * Fetches one page of Modrinth search results and merges it into shared Compose state. Each
 * instance captures a filter key (query, category, sort) and an offset, and runs as a suspend
 * function of a CoroutineScope. After the request, every state write and error report first checks
 * that activeFilterKey still equals the captured key, so a page for a superseded filter changes
 * nothing.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.instance.ContentCategory
import dev.dorravo.launcher.errors.ErrorFilter
import dev.dorravo.launcher.modrinth.ModrinthProjectHit

import kotlinx.coroutines.CoroutineScope

internal class ModrinthSearchPageLoad(
    private val requestFilterKey: Triple<String, ContentCategory, ModrinthSort>,
    private val service: LauncherService,
    private val instance: LauncherInstance,
    private val loader: String?,
    private val requestOffset: Int,
    private val activeFilterKey: MutableState<Triple<String, ContentCategory, ModrinthSort>?>,
    private val results: MutableState<List<ModrinthProjectHit>>,
    private val totalHits: MutableState<Int>,
    private val nextOffset: MutableState<Int>,
    private val loadingMore: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            service.searchModrinth(
                requestFilterKey.first,
                requestFilterKey.second.modrinthProjectType(),
                instance.mcVersion,
                loader,
                20,
                requestOffset,
                requestFilterKey.third.apiIndex
            )
        }.onSuccess { searchResult ->
            // A page that arrives after the filter changed is dropped
            if (activeFilterKey.value == requestFilterKey) {
                // Appending and then keeping the first hit per project_id drops repeats, e.g.
                // existing [A, B] plus page [B, C] gives [A, B, C].
                results.value = (results.value + searchResult.hits).distinctBy { it.project_id }
                totalHits.value = searchResult.total_hits
                // The next page starts 20 past this request, e.g. 40 after offset 20, however many
                // hits came back.
                nextOffset.value = requestOffset + 20
            }
        }.onFailure {
            // A failure is reported only if ErrorFilter does not class it as ignorable and the
            // filter is still current.
            if (!ErrorFilter.isIgnorable(it) && activeFilterKey.value == requestFilterKey) {
                service.reportError("Modrinth browse", it)
            }
        }
        // Runs after both success and failure, so loadingMore is cleared either way, but only
        // while the captured filter is still active.
        if (activeFilterKey.value == requestFilterKey) {
            loadingMore.value = false
        }
    }
}
