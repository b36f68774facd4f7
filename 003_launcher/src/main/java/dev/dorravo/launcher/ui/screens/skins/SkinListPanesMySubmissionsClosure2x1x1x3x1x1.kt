package dev.dorravo.launcher.ui.screens.skins

internal class SkinListPanesMySubmissionsClosure2x1x1x3x1x1(
    private val controller: SkinsController,
    private val pick: SkinPick.Submission,
) : () -> Unit {
    override fun invoke() {
        controller.selected = pick
    }
}
