/*
 * Each time it is invoked, it passes the captured hit's pageUrl to DesktopFiles.openUrl, as a
 * no-argument callback.
 */
package dev.dorravo.launcher.ui.screens

import dev.dorravo.launcher.browser.DesktopFiles
import dev.dorravo.launcher.modrinth.ModrinthProjectHit

internal class ModrinthBrowseScreenModrinthBrowseResultsAreaClosure2x2x1x1x2x1x1(private val hit: ModrinthProjectHit) : () -> kotlin.Unit {
    override fun invoke() {
        DesktopFiles.openUrl(hit.pageUrl)
    }
}
