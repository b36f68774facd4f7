/*
 * Turns an index into a content type by reading the local skin at that index and returning the
 * result of contentType, which may be null.
 */
package dev.dorravo.launcher.ui.screens.skins

import dev.dorravo.launcher.skins.LocalSkin

class SkinListPanesMySkinsPaneLambdaInlinedItemsDefaultClosure1x1x0x4(
    private val contentType: (item: LocalSkin) -> Any?,
    private val items: List<LocalSkin>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
