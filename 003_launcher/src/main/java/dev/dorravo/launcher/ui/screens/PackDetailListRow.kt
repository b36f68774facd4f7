/*
 * Models each kind of row a pack detail list can render, from loading and search states to content
 * entries, as one closed set a `when` can cover exhaustively.
 */
package dev.dorravo.launcher.ui.screens

import dev.dorravo.launcher.instance.ContentEntry

sealed interface PackDetailListRow {
    data object Loading : PackDetailListRow
    data object Empty : PackDetailListRow
    data object Enriching : PackDetailListRow
    data object Tabs : PackDetailListRow
    data object Search : PackDetailListRow
    /**
     * Carries both counts as given; nothing here checks that shown stays at or below total.
     */
    data class SearchSummary(val shown: Int, val total: Int) : PackDetailListRow
    data object NoMatches : PackDetailListRow
    data class Entry(
        val entry: ContentEntry,
        val showDivider: Boolean
    ) : PackDetailListRow
    data object BottomSpacer : PackDetailListRow
}
