/*
 * Works out how the running launcher was packaged and which release asset ids suit that packaging.
 * detect lowercases the os.name property and branches to a Windows, macOS or Linux check. On
 * Windows it looks for uninstaller files in the install root. On Linux it reads the APPIMAGE
 * variable and the channel marker from LauncherInstallLocator. preferredAssetIds maps the
 * resulting channel to asset ids.
 */
package dev.dorravo.launcher.update

import java.util.Locale

object InstallChannelDetector {
    fun detect(): InstallChannel {
        val name = System.getProperty("os.name").lowercase(Locale.ROOT)
        return when {
            name.contains("win") -> detectWindows()
            name.contains("mac") -> InstallChannel.MACOS_DMG
            name.contains("linux") -> detectLinux()
            else -> InstallChannel.UNKNOWN
        }
    }

    /**
     * Each list runs from most to least preferred, and UNKNOWN yields no ids at all.
     */
    fun preferredAssetIds(channel: InstallChannel): List<String> = when (channel) {
        InstallChannel.WINDOWS_INSTALLER -> listOf("windows-portable", "windows-installer")
        InstallChannel.WINDOWS_PORTABLE -> listOf("windows-portable", "windows-installer")
        InstallChannel.LINUX_APPIMAGE_UBUNTU -> listOf("linux-appimage-ubuntu", "linux-appimage-arch")
        InstallChannel.LINUX_APPIMAGE_ARCH -> listOf("linux-appimage-arch", "linux-appimage-ubuntu")
        // A deb install lists both AppImage assets ahead of linux-deb.
        InstallChannel.LINUX_DEB -> listOf("linux-appimage-ubuntu", "linux-appimage-arch", "linux-deb")
        InstallChannel.MACOS_DMG -> listOf("macos-dmg")
        InstallChannel.UNKNOWN -> emptyList()
    }

    private fun detectWindows(): InstallChannel {
        // If no install root is found, a portable copy is assumed.
        val root = LauncherInstallLocator.installRoot() ?: return InstallChannel.WINDOWS_PORTABLE
        // An uninstaller next to the launcher means it was set up by the installer
        val isInno = root.resolve("unins000.exe").toFile().isFile ||
            root.resolve("unins000.dat").toFile().isFile
        return if (isInno) InstallChannel.WINDOWS_INSTALLER else InstallChannel.WINDOWS_PORTABLE
    }

    private fun detectLinux(): InstallChannel {
        // The AppImage runtime sets APPIMAGE to the image's path
        if (!System.getenv("APPIMAGE").isNullOrBlank()) {
            // Inside an AppImage, only the arch marker changes the outcome; any other or missing
            // marker gives the Ubuntu AppImage.
            val marker = LauncherInstallLocator.installChannelMarker()
            return if (marker == "linux-appimage-arch") {
                InstallChannel.LINUX_APPIMAGE_ARCH
            } else {
                InstallChannel.LINUX_APPIMAGE_UBUNTU
            }
        }
        val marker = LauncherInstallLocator.installChannelMarker()
        // Without APPIMAGE, the marker decides, and an unknown or missing marker falls back to the
        // Ubuntu AppImage.
        return when (marker) {
            "linux-appimage-ubuntu" -> InstallChannel.LINUX_APPIMAGE_UBUNTU
            "linux-appimage-arch" -> InstallChannel.LINUX_APPIMAGE_ARCH
            "linux-deb" -> InstallChannel.LINUX_DEB
            else -> InstallChannel.LINUX_APPIMAGE_UBUNTU
        }
    }

}
