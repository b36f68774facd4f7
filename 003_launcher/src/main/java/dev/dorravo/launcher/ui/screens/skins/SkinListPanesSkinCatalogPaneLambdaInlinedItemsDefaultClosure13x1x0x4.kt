/*
 * Turns a per-skin content-type function into an index-based one. A null result from that function
 * is returned as is.
 */
package dev.dorravo.launcher.ui.screens.skins

import dev.dorravo.launcher.profile.CatalogSkin

class SkinListPanesSkinCatalogPaneLambdaInlinedItemsDefaultClosure13x1x0x4(
    private val contentType: (CatalogSkin) -> Any?,
    private val items: List<CatalogSkin>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
