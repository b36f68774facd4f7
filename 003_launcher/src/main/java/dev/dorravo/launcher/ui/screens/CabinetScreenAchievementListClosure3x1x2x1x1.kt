package dev.dorravo.launcher.ui.screens

import dev.dorravo.launcher.profile.CabinetNode

internal class CabinetScreenAchievementListClosure3x1x2x1x1(
    private val onSelect: (String) -> Unit,
    private val node: CabinetNode,
) : () -> Unit {
    override fun invoke() {
        onSelect(node.id)
    }
}
