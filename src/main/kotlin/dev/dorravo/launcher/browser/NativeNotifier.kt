package dev.dorravo.launcher.browser

import dev.dorravo.launcher.logging.FileLogger
import java.awt.GraphicsEnvironment
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage

/** Системное уведомление: notify-send на Linux, иначе всплывающее сообщение значка в трее. */
object NativeNotifier {
    fun showNotification(title: String, message: String) {
        if (GraphicsEnvironment.isHeadless()) return
        val os = System.getProperty("os.name").orEmpty().lowercase()
        runCatching {
            if (os.contains("linux")) {
                ProcessBuilder("notify-send", "-a", "Horizon Frontier Launcher", title, message).start()
            } else if (SystemTray.isSupported()) {
                val icon = TrayIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), title)
                icon.isImageAutoSize = true
                val tray = SystemTray.getSystemTray()
                tray.add(icon)
                icon.displayMessage(title, message, TrayIcon.MessageType.INFO)
                tray.remove(icon)
            }
        }.onFailure { FileLogger.warn("Notification failed: ${it.message}") }
    }
}
