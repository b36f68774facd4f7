/*
 * Adapts a per-skin span function to one that takes a list index. It looks up the catalog skin at
 * that position and passes the grid scope through unchanged, so spans can depend on each skin.
 */
package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import dev.dorravo.launcher.profile.CatalogSkin

class SkinListPanesSkinCatalogPaneLambdaInlinedItemsDefaultClosure13x1x0x3(
    private val span: (LazyGridItemSpanScope, CatalogSkin) -> GridItemSpan,
    private val items: List<CatalogSkin>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span.invoke(scope, items[index])
}
