/*
 * Builds a Long that sums up an instance's content folders, so callers can spot changes by
 * comparing values. getFingerprint XORs the per-folder values from computeDirectoryFingerprint and
 * caches the result per instance path with the time it was computed. invalidate drops that entry,
 * so the next call recomputes no matter how old the entry is. A missing instance folder gives 0.
 */
package dev.dorravo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.math.max

/**
 * Грубый отпечаток папок content-типов внутри инстанса
 * (mods/, shaderpacks/, resourcepacks/, datapacks/, config/) на основании
 * количества файлов и максимального mtime. Результат кэшируется на 3 секунды.
 */
object InstanceFingerprint {

    private data class CachedFingerprint(val value: Long, val computedAtMs: Long)

    private val SUBDIRECTORY_NAMES = listOf("mods", "shaderpacks", "resourcepacks", "datapacks", "config")
    private val fingerprintCache = mutableMapOf<Path, CachedFingerprint>()

    fun getFingerprint(path: Path): Long {
        val nowMs = System.currentTimeMillis()
        val cached = fingerprintCache[path]
        /**
         * An entry counts as fresh only if it is strictly under 3000 ms old. Older entries are
         * replaced on recompute rather than removed.
         */
        if (cached != null && (nowMs - cached.computedAtMs) < 3_000L) {
            return cached.value
        }

        val value = if (!path.toFile().exists()) {
            0L
        } else {
            var acc = 0L
            SUBDIRECTORY_NAMES.forEach { subdir ->
                val candidate = path.resolve(subdir)
                if (candidate.isDirectory()) {
                    // XOR does not depend on folder order, and an absent subfolder adds nothing.
                    acc = acc xor computeDirectoryFingerprint(candidate)
                }
            }
            acc
        }
        fingerprintCache[path] = CachedFingerprint(value, nowMs)
        return value
    }

    @JvmStatic
    fun invalidate(path: Path) {
        fingerprintCache.remove(path)
    }

    private fun computeDirectoryFingerprint(path: Path): Long {
        return try {
            var files = 0L
            // Starting from the folder's own mtime gives an empty folder a value too.
            var maxMtime = Files.getLastModifiedTime(path).toMillis()
            Files.list(path).use { stream ->
                stream.forEach { childPath ->
                    files++
                    maxMtime = max(maxMtime, Files.getLastModifiedTime(childPath).toMillis())
                    // The scan goes only one level down. Regular files inside a child folder are
                    // counted, but folders at that level and anything deeper are not.
                    if (Files.isDirectory(childPath)) {
                        Files.list(childPath).use { inner ->
                            inner.filter { it.isRegularFile() }.forEach { nested ->
                                files++
                                maxMtime = max(maxMtime, Files.getLastModifiedTime(nested).toMillis())
                            }
                        }
                    }
                }
            }
            (maxMtime shl 20) xor files
        } catch (_: Throwable) {
            // Any error during the scan, such as a file vanishing mid-listing, makes this folder's
            // value 0. Otherwise the value is the newest mtime shifted left 20 bits, XORed with
            // the entry count; for example, 3 entries flip the low bits by 3.
            0L
        }
    }
}
