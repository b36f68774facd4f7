/*
 * Turns an index-based span request into a per-submission one by reading the submission at that
 * index.
 */
package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SkinListPanesMySubmissionsLambdaInlinedItemsDefaultClosure7x0x0x3(
    private val span: LazyGridItemSpanScope.(item: SkinSubmission) -> GridItemSpan,
    private val items: List<SkinSubmission>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope becomes the span lambda's receiver; for example, index 3 reads items[3], and its
     * lambda result sets how many cells that submission takes.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
