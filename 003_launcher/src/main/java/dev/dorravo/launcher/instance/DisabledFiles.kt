/*
 * Turns a file on or off by renaming it with or without a ".disabled" suffix, which is matched in
 * any letter case, and supplies name helpers that treat both forms as one entry. nameVariants
 * yields the plain and suffixed names, and deleteRecursively removes whichever of them exist next
 * to the given path.
 */
package dev.dorravo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path

object DisabledFiles {
    @JvmStatic
    fun isDisabledName(name: String): Boolean = name.endsWith(".disabled", ignoreCase = true)

    @JvmStatic
    fun stripDisabledSuffix(name: String): String =
        if (isDisabledName(name)) name.dropLast(".disabled".length) else name

    private fun addDisabledSuffix(name: String): String =
        if (isDisabledName(name)) name else "$name.disabled"

    fun nameVariants(name: String): List<String> {
        val enabled = stripDisabledSuffix(name)
        // Both "a.jar" and "a.jar.disabled" give ["a.jar", "a.jar.disabled"].
        return listOf(enabled, addDisabledSuffix(enabled))
    }

    fun stripDisabledFromPath(path: String): String {
        // Only the last segment is stripped and the result keeps forward slashes, so
        // "mods\x.jar.disabled" becomes "mods/x.jar".
        val normalized = path.replace('\\', '/')
        val idx = normalized.lastIndexOf('/')
        if (idx < 0) return stripDisabledSuffix(normalized)
        val parent = normalized.substring(0, idx + 1)
        val file = normalized.substring(idx + 1)
        return parent + stripDisabledSuffix(file)
    }

    fun setEnabled(path: Path, enabled: Boolean): Path {
        require(path.toFile().exists()) { "Файл не найден: ${path.fileName}" }
        val name = path.fileName.toString()
        val currentlyEnabled = !isDisabledName(name)
        // When the file is already in the requested state, the original path is returned without a
        // rename.
        if (enabled == currentlyEnabled) return path

        val targetName = if (enabled) stripDisabledSuffix(name) else addDisabledSuffix(name)
        val target = path.resolveSibling(targetName)
        // Refuses to overwrite an existing counterpart and throws IllegalStateException instead.
        check(!Files.exists(target)) { "Уже существует: $targetName" }
        return Files.move(path, target)
    }

    fun deleteRecursively(path: Path) {
        // A path with no parent deletes nothing.
        val parent = path.parent ?: return
        nameVariants(path.fileName.toString()).forEach { name ->
            val candidate = parent.resolve(name)
            if (Files.exists(candidate)) {
                if (Files.isDirectory(candidate)) {
                    // Deepest entries first so directories are empty when deleted
                    Files.walk(candidate).use { stream -> stream.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists) }
                } else {
                    Files.deleteIfExists(candidate)
                }
            }
        }
    }
}
