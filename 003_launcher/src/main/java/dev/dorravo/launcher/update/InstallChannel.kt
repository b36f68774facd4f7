/*
 * Ways the launcher may have been packaged, with UNKNOWN for unrecognised operating systems.
 */
package dev.dorravo.launcher.update

enum class InstallChannel {
    WINDOWS_INSTALLER,
    WINDOWS_PORTABLE,
    LINUX_APPIMAGE_UBUNTU,
    LINUX_APPIMAGE_ARCH,
    LINUX_DEB,
    MACOS_DMG,
    UNKNOWN
}
