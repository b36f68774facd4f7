package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.config.UiConfig

private class SettingsScreenSettingsScreenAppearanceSectionClosure3x1x1x3x1x2x1(
    private val service: LauncherService,
    private val ui: MutableState<UiConfig>,
) : (UiConfig) -> Unit {
    override fun invoke(config: UiConfig) {
        applyUiDraft(service, ui, config)
    }
}
