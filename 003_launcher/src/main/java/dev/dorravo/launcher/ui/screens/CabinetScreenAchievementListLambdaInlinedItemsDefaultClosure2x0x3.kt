/*
 * Turns a nullable content-type function on nodes into one taking list positions.
 */
package dev.dorravo.launcher.ui.screens

import dev.dorravo.launcher.profile.CabinetNode

class CabinetScreenAchievementListLambdaInlinedItemsDefaultClosure2x0x3(
    private val contentType: (CabinetNode) -> Any?,
    private val items: List<CabinetNode>,
) : (Int) -> Any? {
    /**
     * A null result passes straight through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
