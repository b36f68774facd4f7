/*
 * Turns a grid index into a key by reading the community skin at that index and passing it to the
 * given key function.
 */
package dev.dorravo.launcher.ui.screens.skins

import dev.dorravo.launcher.profile.CommunitySkin

class SkinListPanesCommunityGalleryLambdaInlinedItemsDefaultClosure29x1x0x2(
    private val key: (item: CommunitySkin) -> Any,
    private val items: List<CommunitySkin>,
) : (Int) -> Any {
    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
