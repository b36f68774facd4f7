package dev.dorravo.launcher.ui

internal enum class NavTab {
    Home,
    Packs,
    Logs,
    Account,
    Settings,
}
