package dev.dorravo.launcher.files

import java.nio.file.Path

/**
 * Безопасные разрешения путей для файлового слоя лаунчера.
 *
 * Назначение — не дать путям, пришедшим с сервера, выйти за пределы
 * базовой директории (path traversal).
 *
 * Чистые функции от [String]/[Path], без побочных эффектов.
 */
object SafePaths {

    /**
     * Разрешает [name] относительно [base] и возвращает нормализованный
     * [Path]. Возвращает `null`, если [name] пустое, некорректное или
     * абсолютное, либо если результат выходит за пределы [base] или
     * совпадает с ним.
     */
    fun resolveWithin(base: Path, name: String): Path? {
        // Blank input is rejected before any path parsing.
        if (name.isBlank()) return null
        // Нормализуем слэши: Windows-сервер может прислать backslash.
        val unified = name.replace('\\', '/').trimStart('/')
        // Input made only of slashes, such as "/" or "\\", is empty after trimming, so it is
        // rejected here.
        if (unified.isBlank()) return null

        // Абсолютный путь (например, с буквой диска на Windows) отклоняем.
        val relative = runCatching { Path.of(unified) }.getOrNull() ?: return null
        if (relative.isAbsolute) return null

        // Both sides are absolute and normalized, so startsWith compares like with like. For
        // example, "a/../.." ends above base and fails, and "a/.." equals base and is rejected.
        val normalizedBase = base.toAbsolutePath().normalize()
        val resolved = normalizedBase.resolve(relative).normalize()

        // Результат должен лежать внутри base и не совпадать с ним; сравниваем через Path, а не строки.
        return resolved.takeIf { it.startsWith(normalizedBase) && it != normalizedBase }
    }

    /**
     * То же, что [resolveWithin], но бросает [IllegalStateException] с
     * понятным сообщением.
     */
    fun resolveWithinOrThrow(base: Path, name: String, label: String): Path {
        return resolveWithin(base, name)
            ?: throw IllegalStateException(
                "$label: недопустимый путь «$name» (выход за пределы ${base.fileName})",
            )
    }

    /**
     * Возвращает имя файла из последнего сегмента пути либо `null`, если оно
     * пустое, равно `.`/`..` или содержит запрещённые на Windows символы.
     */
    fun sanitizeFileName(name: String): String? {
        // Only the last segment is kept, so "dir\\file.txt" gives "file.txt".
        val unified = name.replace('\\', '/').substringAfterLast('/').trim()
        if (unified.isBlank() || unified == "." || unified == "..") return null
        if (unified.any { it in forbiddenChars }) return null
        return unified
    }

    private val forbiddenChars = charArrayOf(':', '*', '?', '"', '<', '>', '|', '\u0000')

}
