/*
 * Unpacks an update zip into a fresh directory, finds the launchable root, AppImage or dmg inside
 * the result, and copies, deletes or marks files executable for self-update. unzip wipes the
 * destination with deleteRecursively, then streams entries, checking each output path through
 * SafePaths.resolveWithinOrThrow before writing. ensureDirectory clears files standing where
 * directories must go. The find functions only read the tree and fall back to the extracted root
 * or null.
 */
package dev.dorravo.launcher.update

import dev.dorravo.launcher.files.SafePaths
import java.io.InputStream
import java.nio.file.AccessDeniedException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.zip.ZipInputStream
import kotlin.io.path.extension
import kotlin.io.path.name

/** Распаковка архивов обновления для самообновления лаунчера. */
object ZipTreeExtractor {
    fun unzip(zipFile: Path, destDir: Path) {
        // Removing destDir first keeps files from an earlier extraction from mixing with the new
        // archive.
        if (Files.exists(destDir)) deleteRecursively(destDir)
        Files.createDirectories(destDir)
        ZipInputStream(Files.newInputStream(zipFile)).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                // Backslashes become '/' so an entry such as "app\\lib\\x.jar" resolves to
                // "app/lib/x.jar" in subdirectories.
                val relativeName = entry.name.replace('\\', '/')
                val outPath = SafePaths.resolveWithinOrThrow(destDir, relativeName, "Архив обновления")
                // A directory entry is detected by the zip flag or by a trailing slash on the
                // normalized name.
                if (entry.isDirectory || relativeName.endsWith('/')) {
                    ensureDirectory(destDir, outPath)
                } else {
                    // Parents are created per file because an archive need not list directory
                    // entries before their files.
                    outPath.parent?.let { ensureDirectory(destDir, it) }
                    // Copying from zis reads only the current entry's data, and REPLACE_EXISTING
                    // lets a later duplicate entry overwrite an earlier one.
                    Files.copy(zis, outPath, StandardCopyOption.REPLACE_EXISTING)
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
    }

    /**
     * Walks each segment from root down to dir and deletes any regular file occupying one, so
     * createDirectories cannot fail on a name clash; if "a" was written as a file and "a/b/"
     * follows, "a" is removed. dir must lie under root for relativize to give only downward
     * segments.
     */
    private fun ensureDirectory(root: Path, dir: Path) {
        var cursor = root
        for (segment in root.relativize(dir)) {
            cursor = cursor.resolve(segment)
            if (Files.isRegularFile(cursor)) {
                Files.delete(cursor)
            }
        }
        Files.createDirectories(dir)
    }

    /**
     * Tries in order: extracted holding app and runtime, a lone wrapper directory holding them or
     * named *.app, any top-level *.app, then the folder of a top-level AppImage, else extracted
     * unchanged.
     */
    fun findAppImageRoot(extracted: Path): Path {
        if (
            Files.isDirectory(extracted.resolve("app")) &&
            Files.isDirectory(extracted.resolve("runtime"))
        ) {
            return extracted
        }
        val children = Files.list(extracted).use { it.toList() }
        if (children.size == 1 && Files.isDirectory(children[0])) {
            val candidate = children[0]
            if (Files.isDirectory(candidate.resolve("app")) &&
                Files.isDirectory(candidate.resolve("runtime"))
            ) {
                return candidate
            }
            if (candidate.name.endsWith(".app")) return candidate
        }
        children.firstOrNull { it.name.endsWith(".app") }?.let { return it }
        // children are direct entries, so the parent returned for an AppImage is extracted itself.
        children.firstOrNull {
            it.extension.equals("AppImage", ignoreCase = true) ||
                it.name.endsWith(".AppImage")
        }?.let { return it.parent }
        return extracted
    }

    /**
     * Searches the whole tree; which match comes first follows directory listing order, and null
     * means none exists.
     */
    fun findAppImageFile(extracted: Path): Path? =
        Files.walk(extracted).use { paths ->
            paths.filter { path ->
                Files.isRegularFile(path) && path.name.endsWith(".AppImage", ignoreCase = true)
            }.findFirst().orElse(null)
        }

    /**
     * Same search as findAppImageFile, for .dmg files.
     */
    fun findDmgFile(extracted: Path): Path? =
        Files.walk(extracted).use { paths ->
            paths.filter { path ->
                Files.isRegularFile(path) && path.name.endsWith(".dmg", ignoreCase = true)
            }.findFirst().orElse(null)
        }

    fun copyTree(source: Path, dest: Path) {
        java.nio.file.Files.walkFileTree(source, object : java.nio.file.SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: java.nio.file.attribute.BasicFileAttributes): java.nio.file.FileVisitResult {
                // The relative path goes through toString so resolving also works when source and
                // dest are on different file systems.
                val target = dest.resolve(source.relativize(dir).toString())
                Files.createDirectories(target)
                return java.nio.file.FileVisitResult.CONTINUE
            }

            override fun visitFile(file: Path, attrs: java.nio.file.attribute.BasicFileAttributes): java.nio.file.FileVisitResult {
                val target = dest.resolve(source.relativize(file).toString())
                target.parent?.let { Files.createDirectories(it) }
                // COPY_ATTRIBUTES keeps timestamps and, where the platform supports it, permission
                // bits such as execute.
                Files.copy(
                    file,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES,
                )
                return java.nio.file.FileVisitResult.CONTINUE
            }
        })
    }

    fun deleteRecursively(path: Path) {
        // A missing path returns quietly instead of letting walkFileTree throw.
        if (!Files.exists(path)) return
        Files.walkFileTree(
            path,
            object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    try {
                        Files.deleteIfExists(file)
                    } catch (e: AccessDeniedException) {
                        // A read-only file is made writable and deleted again; if the flag cannot
                        // be changed the original error is rethrown.
                        if (!file.toFile().setWritable(true)) throw e
                        Files.deleteIfExists(file)
                    }
                    return FileVisitResult.CONTINUE
                }

                override fun postVisitDirectory(dir: Path, exc: java.io.IOException?): FileVisitResult {
                    // Runs after the directory's contents were visited, so it is empty by then.
                    Files.deleteIfExists(dir)
                    return FileVisitResult.CONTINUE
                }
            },
        )
    }

    fun markExecutable(path: Path) {
        if (!Files.isRegularFile(path)) return
        // Failures such as UnsupportedOperationException on non-POSIX file systems are swallowed,
        // making the call a no-op there.
        runCatching {
            val perms = Files.getPosixFilePermissions(path).toMutableSet()
            perms.add(java.nio.file.attribute.PosixFilePermission.OWNER_EXECUTE)
            perms.add(java.nio.file.attribute.PosixFilePermission.GROUP_EXECUTE)
            perms.add(java.nio.file.attribute.PosixFilePermission.OTHERS_EXECUTE)
            Files.setPosixFilePermissions(path, perms)
        }
    }

    /**
     * The stream is neither closed nor rewound here, and an existing file at dest is overwritten.
     */
    fun copyStreamTo(input: InputStream, dest: Path) {
        dest.parent?.let { Files.createDirectories(it) }
        Files.copy(input, dest, StandardCopyOption.REPLACE_EXISTING)
    }
}
