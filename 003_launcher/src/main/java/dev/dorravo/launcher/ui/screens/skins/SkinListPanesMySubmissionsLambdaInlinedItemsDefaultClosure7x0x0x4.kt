/*
 * Turns an index into a content type by reading the submission at that index and returning the
 * result of contentType, which may be null.
 */
package dev.dorravo.launcher.ui.screens.skins

class SkinListPanesMySubmissionsLambdaInlinedItemsDefaultClosure7x0x0x4(
    private val contentType: (item: SkinSubmission) -> Any?,
    private val items: List<SkinSubmission>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
