/*
 * Caches file hashes in memory, keyed by algorithm and normalized absolute path, and reuses a
 * stored hash only while the file's size and modification time are unchanged. The table is read
 * lazily from a tab-separated file the first time getOrCompute or invalidate runs. Any insert or
 * removal marks it dirty. save writes it back only when it is dirty, and callers must invoke save
 * themselves to persist changes.
 */
package dev.dorravo.launcher.download

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.storage.SafeFileStore
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

object HashCache {
    /**
     * Size and mtime form the staleness check; algorithm is not saved as its own column and is
     * rebuilt from the key's prefix when loading.
     */
    private data class Entry(
        val size: Long,
        val mtime: Long,
        val algorithm: String,
        val hash: String,
    )

    // Keys have the form "<algorithm>|<absolute path>"
    private val cache = ConcurrentHashMap<String, Entry>()
    /**
     * Flips once, so the disk file is read at most once per process.
     */
    private val loaded = AtomicBoolean(false)
    private val dirty = AtomicBoolean(false)

    private val cacheFile: Path
        get() = LauncherPaths.minecraftMetaDir.resolve(".verified-hashes.tsv")

    fun getOrCompute(
        path: Path,
        algorithm: String,
        compute: (Path) -> String,
    ): String {
        load()
        // If attributes cannot be read, the hash is computed directly and nothing is cached.
        val attrs = runCatching {
            Files.readAttributes(path, BasicFileAttributes::class.java)
        }.getOrNull() ?: return compute(path)
        // The same file hashed with two algorithms gets two separate entries.
        val key = "$algorithm|${path.toAbsolutePath().normalize()}"
        val size = attrs.size()
        val mtime = attrs.lastModifiedTime().toMillis()
        // Example: cached size 1024 and mtime 5000 against a file now at 1024 and 6000 misses, so
        // the hash is recomputed and replaced.
        cache[key]?.let { cached ->
            if (cached.size == size && cached.mtime == mtime) {
                return cached.hash
            }
        }
        val hash = compute(path)
        cache[key] = Entry(size, mtime, algorithm, hash)
        dirty.set(true)
        return hash
    }

    fun invalidate(path: Path) {
        load()
        // Trailing separators are trimmed so "dir/" and "dir" match the same keys.
        val prefix = path.toAbsolutePath().normalize().toString().trimEnd('/', '\\')
        // Matches the path itself and everything below it
        val predicate = { key: String ->
            val keyPath = key.substringAfter('|')
            keyPath == prefix || (prefix.isNotEmpty() && keyPath.startsWith(prefix) && keyPath.getOrNull(prefix.length)?.let { it == '/' || it == '\\' } == true)
        }
        if (cache.keys.removeIf(predicate)) {
            dirty.set(true)
        }
    }

    fun save() {
        // Returns early when nothing changed; the flag is cleared before the write.
        if (!dirty.compareAndSet(true, false)) return
        runCatching {
            val target = cacheFile
            val sb = StringBuilder()
            // One line per entry: key, size, mtime, hash, tab-separated.
            for ((key, entry) in cache) {
                sb.append(key).append('\t')
                    .append(entry.size).append('\t')
                    .append(entry.mtime).append('\t')
                    .append(entry.hash).append('\n')
            }
            SafeFileStore.writeText(target, sb.toString(), backupExisting = false)
        }.onFailure { error ->
            FileLogger.warn("Verified hash cache save failed", error)
        }
    }

    private fun load() {
        if (!loaded.compareAndSet(false, true)) return
        runCatching {
            val target = cacheFile
            if (!Files.exists(target)) return
            Files.newBufferedReader(target).use { reader ->
                reader.lineSequence().forEach { line ->
                    val parts = line.split('\t')
                    // Lines without exactly four fields are skipped.
                    if (parts.size != 4) return@forEach
                    val algorithm = parts[0].substringBefore('|')
                    // A non-numeric size or mtime throws, ending the load at that line; entries
                    // read earlier stay, and the failure is logged.
                    cache[parts[0]] = Entry(parts[1].toLong(), parts[2].toLong(), algorithm, parts[3])
                }
            }
        }.onFailure { error ->
            FileLogger.warn("Verified hash cache load failed", error)
        }
    }
}
