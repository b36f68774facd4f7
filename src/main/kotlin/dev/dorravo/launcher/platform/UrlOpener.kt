package dev.dorravo.launcher.platform

import dev.dorravo.launcher.logging.FileLogger
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.io.File
import java.net.URI
import javax.swing.JFileChooser

/**
 * Ссылки и файлы через систему: открыть адрес в браузере (или папку / файл в файловом менеджере),
 * выбрать файл или папку, выбрать, куда сохранить. Диалоги возвращают абсолютный путь или null,
 * если пользователь отказался (или графической среды нет).
 */
object UrlOpener {
    /** Открыть адрес или путь. На Linux без Desktop API — через xdg-open. */
    fun open(target: String): Boolean {
        if (target.isBlank()) return false
        val uri = runCatching {
            if (target.contains("://")) URI(target) else File(target).toURI()
        }.getOrNull() ?: return false
        val viaDesktop = runCatching {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri)
                true
            } else false
        }.getOrDefault(false)
        if (viaDesktop) return true
        val command = when {
            System.getProperty("os.name").orEmpty().lowercase().contains("mac") -> listOf("open", uri.toString())
            System.getProperty("os.name").orEmpty().lowercase().contains("win") -> listOf("rundll32", "url.dll,FileProtocolHandler", uri.toString())
            else -> listOf("xdg-open", uri.toString())
        }
        return runCatching { ProcessBuilder(command).start(); true }
            .onFailure { FileLogger.warn("Не удалось открыть $target: ${it.message}") }
            .getOrDefault(false)
    }

    fun openUrl(url: String): Boolean = open(url)

    /** Для ссылок в тексте (ErrorPanel). */
    object LinkOpener {
        fun open(url: String): Boolean = UrlOpener.open(url)
    }

    /** Выбрать файл для открытия. */
    fun pickFile(title: String): String? {
        if (GraphicsEnvironment.isHeadless()) return null
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
        dialog.isVisible = true
        val name = dialog.file ?: return null
        return File(dialog.directory, name).absolutePath
    }

    fun openFile(title: String): String? = pickFile(title)

    /** Выбрать папку. */
    fun pickFolder(title: String): String? {
        if (GraphicsEnvironment.isHeadless()) return null
        val chooser = JFileChooser().apply {
            dialogTitle = title
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            isAcceptAllFileFilterUsed = false
        }
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile?.absolutePath else null
    }

    fun pick(title: String): String? = pickFolder(title)

    /** Выбрать, куда сохранить: [nameHint] — имя по умолчанию, [extension] дописывается, если его нет. */
    fun saveFile(title: String, nameHint: String = "", extension: String? = null): String? {
        if (GraphicsEnvironment.isHeadless()) return null
        val suffix = extension?.trimStart('.')?.takeIf { it.isNotBlank() }?.let { ".$it" }.orEmpty()
        val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE)
        dialog.file = if (suffix.isNotEmpty() && !nameHint.endsWith(suffix)) nameHint + suffix else nameHint
        dialog.isVisible = true
        val name = dialog.file ?: return null
        val withExt = if (suffix.isNotEmpty() && !name.endsWith(suffix, ignoreCase = true)) name + suffix else name
        return File(dialog.directory, withExt).absolutePath
    }
}
