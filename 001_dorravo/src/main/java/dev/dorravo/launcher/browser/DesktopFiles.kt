/*
 * Wraps Swing file choosers and AWT Desktop calls for picking and opening folders, images and web
 * links. The pickers show a modal dialog with no parent window and return the chosen path string,
 * or null when the user cancels. The open methods wrap their work in runCatching, so any failure
 * is silently ignored, and they do nothing when Desktop is unsupported.
 */
package dev.dorravo.launcher.browser

import java.awt.Desktop
import java.io.File
import java.net.URI

import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

object DesktopFiles {
    @JvmStatic
    fun pickDirectory(title: String): String? {
        val fc = JFileChooser().apply {
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            dialogTitle = title
        }
        val result = fc.showOpenDialog(null)
        // Only APPROVE_OPTION yields a path; both cancel and error return null.
        return if (result == JFileChooser.APPROVE_OPTION) fc.selectedFile.toPath().toString() else null
    }

    @JvmStatic
    fun pickImageFile(title: String): String? {
        val fc = JFileChooser().apply {
            dialogTitle = title
            // The filter checks the extension only, so a renamed non-image file still passes.
            fileFilter = FileNameExtensionFilter(
                "Images (jpg, png, webp, bmp)",
                "jpg", "jpeg", "png", "webp", "bmp",
            )
        }
        val result = fc.showOpenDialog(null)
        return if (result == JFileChooser.APPROVE_OPTION) {
            fc.selectedFile.toPath().toString()
        } else {
            null
        }
    }

    fun openFolder(path: String) {
        runCatching {
            val dir = File(path)
            // Missing folders are created first, so the user sees a new empty folder instead of an
            // error.
            if (!dir.exists()) dir.mkdirs()
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(dir)
            }
        }
    }

    fun openUrl(url: String) {
        runCatching {
            if (Desktop.isDesktopSupported()) {
                // A malformed URL makes URI throw, and runCatching absorbs it.
                Desktop.getDesktop().browse(URI(url))
            }
        }
    }

    /** Opens [path] if it is a directory, otherwise the directory that contains it. */
    fun openParentFolder(path: String) {
        runCatching {
            val file = File(path)
            // parentFile is null for a bare name like "a.txt", and then nothing is opened.
            val dir = if (file.isDirectory) file else file.parentFile
            if (dir != null) {
                if (!dir.exists()) dir.mkdirs()
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(dir)
                }
            }
        }
    }
}
