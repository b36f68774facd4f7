/*
 * No-argument callback that assigns its fixed local skin pick to the controller's selected
 * property each time it runs.
 */
package dev.dorravo.launcher.ui.screens.skins

internal class LocalSelectAction(
    private val controller: SkinsController,
    private val pick: SkinPick.Local,
) : () -> Unit {
    override fun invoke() {
        controller.selected = pick
    }
}
