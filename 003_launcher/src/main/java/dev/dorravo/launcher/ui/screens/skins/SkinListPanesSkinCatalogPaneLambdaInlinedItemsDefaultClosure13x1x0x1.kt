/*
 * Function that ignores its argument and returns null for any item.
 */
package dev.dorravo.launcher.ui.screens.skins

object SkinListPanesSkinCatalogPaneLambdaInlinedItemsDefaultClosure13x1x0x1 : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
