/*
 * Turns an index-based span request into a per-skin one by reading the local skin at that index.
 */
package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import dev.dorravo.launcher.skins.LocalSkin

class SkinListPanesMySkinsPaneLambdaInlinedItemsDefaultClosure1x1x0x3(
    private val span: LazyGridItemSpanScope.(item: LocalSkin) -> GridItemSpan,
    private val items: List<LocalSkin>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope becomes the span lambda's receiver; for example, index 0 reads items[0], and a
     * lambda returning GridItemSpan(1) gives that skin a single cell.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
