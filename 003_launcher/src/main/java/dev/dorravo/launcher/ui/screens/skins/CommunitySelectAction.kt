/*
 * No-argument callback that assigns its fixed community pick to the controller's selected property
 * each time it runs.
 */
package dev.dorravo.launcher.ui.screens.skins

internal class CommunitySelectAction(
    private val controller: SkinsController,
    private val pick: SkinPick.Community,
) : () -> Unit {
    override fun invoke() {
        controller.selected = pick
    }
}
