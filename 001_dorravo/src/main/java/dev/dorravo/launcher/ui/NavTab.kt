/*
 * Lists the five navigation tabs in declaration order.
 */
package dev.dorravo.launcher.ui

enum class NavTab {
    Home,
    Packs,
    Logs,
    Account,
    Settings,
}
