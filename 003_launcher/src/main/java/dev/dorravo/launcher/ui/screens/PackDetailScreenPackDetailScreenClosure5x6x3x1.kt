package dev.dorravo.launcher.ui.screens

import dev.dorravo.launcher.LauncherService

internal class PackDetailScreenPackDetailScreenClosure5x6x3x1(private val service: LauncherService) : (String) -> Unit {
    override fun invoke(message: String) {
        service.showUiNotice(message)
    }
}
