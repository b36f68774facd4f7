package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class SkinListPanesMySubmissionsClosure2x1x1x3x3(
    private val label: String,
    private val color: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        StatusBadge(label = label, color = color)
    }
}
