/*
 * Enables or disables content files by adding or removing a .disabled suffix, matched
 * case-insensitively, and renaming the file on disk.
 */
package dev.dorravo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path

object ModFileToggler {

    fun isDisabled(fileName: String): Boolean =
        fileName.endsWith(".disabled", ignoreCase = true)

    fun stripDisabledSuffix(fileName: String): String =
        if (isDisabled(fileName)) fileName.dropLast(".disabled".length) else fileName

    /**
     * Only the last segment is stripped, and backslashes become slashes. For example,
     * mods\a.jar.disabled becomes mods/a.jar.
     */
    fun stripDisabledFromPath(path: String): String {
        val normalized = path.replace('\\', '/')
        val slash = normalized.lastIndexOf('/')
        if (slash < 0) return stripDisabledSuffix(normalized)
        val dir = normalized.substring(0, slash + 1)
        val base = normalized.substring(slash + 1)
        return dir + stripDisabledSuffix(base)
    }

    fun toggleEnabled(path: Path, enabled: Boolean): Path {
        require(path.toFile().exists()) { "Файл не найден: ${path.fileName}" }
        val currentName = path.fileName.toString()
        val currentlyEnabled = !isDisabled(currentName)
        // If the file is already in the requested state, no rename happens and the same path is
        // returned.
        if (enabled == currentlyEnabled) return path

        val newFileName = when {
            enabled -> stripDisabledSuffix(currentName)
            isDisabled(currentName) -> currentName
            else -> "$currentName.disabled"
        }
        val target = path.resolveSibling(newFileName)
        // The rename fails rather than overwrite a sibling. This happens, for example, when both
        // a.jar and a.jar.disabled exist.
        check(!Files.exists(target)) { "Уже существует: $newFileName" }
        return Files.move(path, target)
    }
}
