/*
 * Ignores whatever item it gets and returns null, so every submission shares one null content
 * type.
 */
package dev.dorravo.launcher.ui.screens.skins

// Default content type: none.
object SkinListPanesMySubmissionsLambdaInlinedItemsDefaultClosure7x0x0x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
