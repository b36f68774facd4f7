package dev.dorravo.launcher.browser

import dev.dorravo.launcher.logging.FileLogger
import java.awt.GraphicsEnvironment
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon

/** Системное уведомление: notify-send на Linux, иначе всплывающее сообщение значка в трее. */
object NativeNotifier {
    // One tray icon for the launcher's lifetime: removing it right after displayMessage would dismiss the balloon.
    private var trayIcon: TrayIcon? = null

    fun showNotification(title: String, message: String) {
        // A headless JVM has nothing to show, so this returns before any AWT call.
        if (GraphicsEnvironment.isHeadless()) return
        val os = System.getProperty("os.name").orEmpty().lowercase()
        runCatching {
            // On Linux, notify-send is started and not waited on. A missing binary makes start()
            // throw, and that is logged below.
            if (os.contains("linux")) {
                ProcessBuilder("notify-send", "-a", "Horizon Frontier Launcher", title, message).start()
            } else if (SystemTray.isSupported()) {
                val image = NativeNotifier::class.java.getResource("/composeResources/dev.dorravo.composeapp.generated.resources/drawable/hf_icon_small.png")
                // The icon is created and added to the tray on the first call only; later calls
                // just show a new message.
                val icon = trayIcon ?: TrayIcon(Toolkit.getDefaultToolkit().getImage(image), title).also {
                    it.isImageAutoSize = true
                    SystemTray.getSystemTray().add(it)
                    trayIcon = it
                }
                icon.displayMessage(title, message, TrayIcon.MessageType.INFO)
            }
        }.onFailure { FileLogger.warn("Notification failed: ${it.message}") }
    }
}
