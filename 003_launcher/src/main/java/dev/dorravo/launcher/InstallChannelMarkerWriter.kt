/*
 * Infers the install channel and saves it as a marker string in the install root, as a suspend
 * step. Every call is inside runCatching, so a missing root, failed detection or failed write is
 * swallowed and never reaches the caller.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.update.InstallChannel
import dev.dorravo.launcher.update.InstallChannelDetector
import dev.dorravo.launcher.update.LauncherInstallLocator
import kotlinx.coroutines.CoroutineScope

// Write the channel marker from the detected channel when the install root has
// none yet.
internal class InstallChannelMarkerWriter : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            val installRoot = LauncherInstallLocator.installRoot() ?: return@runCatching
            // An existing marker wins, so detection runs only when none is found.
            if (LauncherInstallLocator.installChannelMarker() != null) return@runCatching
            // Any detected channel not listed below maps to null, so nothing is written.
            val inferredChannel = when (InstallChannelDetector.detect()) {
                InstallChannel.WINDOWS_INSTALLER -> "windows-installer"
                InstallChannel.WINDOWS_PORTABLE -> "windows-portable"
                InstallChannel.LINUX_APPIMAGE_ARCH -> "linux-appimage-arch"
                InstallChannel.LINUX_APPIMAGE_UBUNTU -> "linux-appimage-ubuntu"
                InstallChannel.LINUX_DEB -> "linux-deb"
                InstallChannel.MACOS_DMG -> "macos-dmg"
                else -> null
            } ?: return@runCatching
            LauncherInstallLocator.writeInstallChannelMarker(inferredChannel, installRoot)
        }
    }
}
