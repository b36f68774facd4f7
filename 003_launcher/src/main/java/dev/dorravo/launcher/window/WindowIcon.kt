package dev.dorravo.launcher.window

import java.awt.Frame
import java.awt.Window
import javax.imageio.ImageIO

/**
 * Applies the launcher's custom icon to a native window.
 */
fun Window.applyLauncherIcon() {
    // Only frames take an icon here; other windows are left unchanged.
    val frame = this as? Frame ?: return
    val iconUrl = javaClass.getResourceAsStream("/icon.png") ?: return
    iconUrl.use { stream -> frame.iconImage = ImageIO.read(stream) }
}
