/*
 * Turns a per-skin key function into one that takes a list position, by looking up the catalog
 * skin at that index.
 */
package dev.dorravo.launcher.ui.screens.skins

import dev.dorravo.launcher.profile.CatalogSkin

class SkinListPanesSkinCatalogPaneLambdaInlinedItemsDefaultClosure13x1x0x2(
    private val key: (CatalogSkin) -> Any,
    private val items: List<CatalogSkin>,
) : (Int) -> Any {
    /**
     * An index outside the list throws from the lookup before the key function runs.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
