/*
 * Singleton function that takes any value, ignores it, and always returns null.
 */
package dev.dorravo.launcher.ui.screens

object CabinetScreenAchievementListLambdaInlinedItemsDefaultClosure2x0x1 : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
