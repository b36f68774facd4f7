/*
 * Keeps one file and its `.bak` sibling together: writeText copies the current file into `.bak`
 * before replacing it, and readOrRecover falls back to that copy when the main file fails to
 * decode. Every write goes to a temp file in the target directory first and is then moved into
 * place, falling back to a plain replace when an atomic move is not supported.
 */
package dev.dorravo.launcher.storage

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Запись файлов без порчи: данные пишутся во временный файл рядом и переносятся на место,
 * так что сбой записи оставляет прежний файл целым. Чтение переживает порчу: повреждённый
 * файл переименовывается в `*.corrupt-<время>`, а данные берутся из резервной копии `*.bak`.
 */
object SafeFileStore {
    /**
     * Missing means neither the file nor its backup exists; Corrupt means whichever of them
     * existed failed to read or decode.
     */
    sealed class LoadResult<out T> {
        object Missing : LoadResult<Nothing>()

        object Corrupt : LoadResult<Nothing>()

        data class Ok<T>(val value: T, val fromBackup: Boolean = false) : LoadResult<T>()
    }

    private val corruptStamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

    fun backupOf(path: Path): Path = path.resolveSibling(path.fileName.toString() + ".bak")

    fun <T> readOrRecover(path: Path, decode: (ByteArray) -> T): LoadResult<T> {
        val backup = backupOf(path)
        if (!Files.exists(path) && !Files.exists(backup)) return LoadResult.Missing
        if (Files.exists(path)) {
            runCatching { decode(Files.readAllBytes(path)) }
                .onSuccess { return LoadResult.Ok(it) }
            // Повреждённый файл сохраняем рядом, не затирая
            runCatching {
                val stamp = LocalDateTime.now().format(corruptStamp)
                // The bad file is moved aside before the backup is tried, and a failed move is
                // ignored; a second failure within the same second replaces the earlier copy.
                Files.move(path, path.resolveSibling("${path.fileName}.corrupt-$stamp"), StandardCopyOption.REPLACE_EXISTING)
            }
        }
        if (Files.exists(backup)) {
            runCatching { decode(Files.readAllBytes(backup)) }
                .onSuccess { return LoadResult.Ok(it, fromBackup = true) }
        }
        return LoadResult.Corrupt
    }

    fun writeText(path: Path, text: String, backupExisting: Boolean = true) {
        // The backup is taken before the write, so it holds the contents that the new write
        // replaces.
        if (backupExisting && Files.isRegularFile(path)) copyAtomically(path, backupOf(path))
        writeBytes(path, text.toByteArray(Charsets.UTF_8))
    }

    fun writeTextWithBackup(path: Path, text: String) = writeText(path, text, backupExisting = true)

    fun writeBytes(path: Path, bytes: ByteArray, atomic: Boolean = true) {
        path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        // The temp file sits in the same directory, so the following move stays on one filesystem.
        val temp = Files.createTempFile(path.toAbsolutePath().parent, ".${path.fileName}", ".tmp")
        try {
            Files.write(temp, bytes)
            if (atomic) moveAtomically(temp, path) else Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temp file is gone and this does nothing; after a failure
            // it removes the leftover.
            Files.deleteIfExists(temp)
        }
    }

    fun moveAtomically(source: Path, target: Path) {
        target.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            // This fallback replaces the target without the atomic guarantee.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    fun copyAtomically(source: Path, target: Path) {
        target.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        // The copy goes through a temp file, so the target is never seen half-copied.
        val temp = Files.createTempFile(target.toAbsolutePath().parent, ".${target.fileName}", ".tmp")
        try {
            Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING)
            moveAtomically(temp, target)
        } finally {
            Files.deleteIfExists(temp)
        }
    }
}
