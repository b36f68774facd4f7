/*
 * Produces a cheap signal that an instance's content has changed, without hashing file contents.
 * For each known content folder that exists, it combines the newest modification time with the
 * number of entries, and it XORs the per-folder values together. Results are cached per path for
 * three seconds, and evictCache forces the next call to recompute.
 */
package dev.dorravo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path

object ContentFingerprint {

    private val contentFolders = listOf("mods", "shaderpacks", "resourcepacks", "datapacks", "config")
    private data class CachedFingerprint(val value: Long, val computedAtMs: Long)
    private val fingerprintCache = mutableMapOf<Path, CachedFingerprint>()

    fun computeFingerprint(path: Path): Long {
        val now = System.currentTimeMillis()
        // A cached value younger than 3000 ms is returned as is, so any change inside that window
        // goes unseen unless evictCache is called first.
        fingerprintCache[path]?.let { cached ->
            if (now - cached.computedAtMs < 3_000) return cached.value
        }

        // A missing instance directory yields 0, and that 0 is cached like any other result.
        val result = if (!path.toFile().exists()) 0L else {
            var h = 0L
            for (folder in contentFolders) {
                val dir = path.resolve(folder)
                if (Files.isDirectory(dir)) {
                    h = h xor computeDirectoryHash(dir)
                }
            }
            h
        }
        fingerprintCache[path] = CachedFingerprint(result, now)
        return result
    }

    fun evictCache(path: Path) {
        fingerprintCache.remove(path)
    }

    /**
     * The result is (newest mtime shl 20) xor entry count. For example, 1000 ms and 3 entries give
     * 1048576000 xor 3 = 1048576003. Any I/O error makes this folder contribute 0.
     */
    private fun computeDirectoryHash(path: Path): Long = runCatching {
        var entries = 0L
        var lastModTime = Files.getLastModifiedTime(path).toMillis()
        fun countFile(file: Path) {
            entries++
            lastModTime = maxOf(lastModTime, Files.getLastModifiedTime(file).toMillis())
        }

        // Counts direct children and the regular files one level below them
        Files.list(path).use { stream ->
            stream.forEach { child ->
                countFile(child)
                if (Files.isDirectory(child)) {
                    Files.list(child).use { nested ->
                        nested.filter { it.isRegularFile() }.forEach { countFile(it) }
                    }
                }
            }
        }

        (lastModTime shl 20) xor entries
    }.getOrDefault(0L)

    private fun Path.isRegularFile() = Files.isRegularFile(this)
}
