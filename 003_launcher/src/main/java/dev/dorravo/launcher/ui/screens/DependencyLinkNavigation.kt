/*
 * Bundles the screen's navigation state into an object that can be called with a dependency link,
 * so it can be passed around as a plain callback.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.dorravo.launcher.instance.ContentCategory
import dev.dorravo.launcher.instance.ContentSummary
import dev.dorravo.launcher.instance.ModDependencyLink
import kotlinx.coroutines.CoroutineScope

/**
 * Stores the state holders themselves rather than their current values, so each call reads
 * whatever the summary, category, filter and highlight hold at that moment.
 */
internal class DependencyLinkNavigation(
    private val scope: CoroutineScope,
    private val summary: MutableState<ContentSummary?>,
    private val selectedCategory: MutableState<ContentCategory?>,
    private val filterQuery: MutableState<String>,
    private val enableFilter: MutableState<ContentEnableFilter>,
    private val visibleTabs: List<PackDetailTab>,
    private val listState: LazyListState,
    private val contentEnriching: State<Boolean>,
    private val highlightedEntryPath: MutableState<String?>,
) : (ModDependencyLink) -> Unit {
    override fun invoke(link: ModDependencyLink) {
        // Forwards all captured state and the clicked link unchanged, so the argument order here
        // must stay in step with the function's parameter list.
        navigateToLinkedDependency(
            scope,
            summary,
            selectedCategory,
            filterQuery,
            enableFilter,
            visibleTabs,
            listState,
            contentEnriching,
            highlightedEntryPath,
            link,
        )
    }
}
