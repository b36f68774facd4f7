/*
 * Turns a grid index into a key by reading the submission at that index and passing it to the
 * given key function.
 */
package dev.dorravo.launcher.ui.screens.skins

class SkinListPanesMySubmissionsLambdaInlinedItemsDefaultClosure7x0x0x2(
    private val key: (item: SkinSubmission) -> Any,
    private val items: List<SkinSubmission>,
) : (Int) -> Any {
    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
