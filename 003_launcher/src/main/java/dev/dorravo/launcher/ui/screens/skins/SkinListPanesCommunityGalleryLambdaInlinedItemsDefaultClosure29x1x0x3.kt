/*
 * Turns an index-based span request into a per-skin one by reading the community skin at that
 * index.
 */
package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import dev.dorravo.launcher.profile.CommunitySkin

class SkinListPanesCommunityGalleryLambdaInlinedItemsDefaultClosure29x1x0x3(
    private val span: LazyGridItemSpanScope.(item: CommunitySkin) -> GridItemSpan,
    private val items: List<CommunitySkin>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The given scope becomes the span lambda's receiver, so it can read the grid's line size; for
     * example, index 2 reads items[2], and a lambda returning GridItemSpan(maxLineSpan) makes that
     * skin fill a whole row.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
