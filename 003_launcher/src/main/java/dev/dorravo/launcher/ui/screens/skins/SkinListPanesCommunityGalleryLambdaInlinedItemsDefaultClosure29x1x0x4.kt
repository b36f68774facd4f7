/*
 * Turns an index into a content type by reading the community skin at that index and returning the
 * result of contentType, null included.
 */
package dev.dorravo.launcher.ui.screens.skins

import dev.dorravo.launcher.profile.CommunitySkin

class SkinListPanesCommunityGalleryLambdaInlinedItemsDefaultClosure29x1x0x4(
    private val contentType: (item: CommunitySkin) -> Any?,
    private val items: List<CommunitySkin>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
