/*
 * Puts text on the system clipboard and reports success as a Boolean.
 */
package dev.dorravo.launcher.platform

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** Системный буфер обмена: положить текст. Без графической среды — ничего не делает. */
object ClipboardUtil {
    fun copy(text: String): Boolean {
        if (GraphicsEnvironment.isHeadless()) return false
        // Any exception from the toolkit, such as an unavailable clipboard, becomes false instead
        // of being thrown.
        return runCatching {
            val selection = StringSelection(text)
            Toolkit.getDefaultToolkit().systemClipboard.setContents(selection, selection)
        }.isSuccess
    }

    fun copyToClipboard(text: String): Boolean = copy(text)
}
