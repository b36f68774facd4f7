/*
 * Matches mod files to Modrinth versions by content hash. A nested coroutineScope SHA-1 hashes
 * every mods-category file on the IO dispatcher, at most four at a time, and waits for all of them
 * to finish. One batched API call then maps those hashes to versions, and the result is keyed by
 * relative path.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.modrinth.ModrinthApi
import dev.dorravo.launcher.modrinth.ModrinthVersion
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class ResolveModrinthVersions(
    private val api: ModrinthApi,
    private val resolvedFiles: InstanceContentSummary,
) : suspend (CoroutineScope) -> Map<String, ModrinthVersion> {
    override suspend fun invoke(scope: CoroutineScope): Map<String, ModrinthVersion> {
        val hashesByRelPath = coroutineScope {
            // Limits how many files are hashed at the same time.
            val hashSemaphore = Semaphore(4)
            resolvedFiles.entries
                .filter { it.category == ContentType.MODS }
                .map { entry ->
                    async(Dispatchers.IO) {
                        hashSemaphore.withPermit {
                            // If a file fails to hash, only that file is dropped, and the rest of
                            // the resolution goes on.
                            runCatching { FileDownloader.sha1Hex(Path.of(entry.filePath)) }
                                .getOrNull()
                                ?.let { entry.relativePath to it }
                        }
                    }
                }
                .awaitAll()
                .filterNotNull()
                .toMap()
        }

        val versionsByHash = api.getVersionsByHashes(hashesByRelPath.values.toList())

        // Files the API returns no version for are left out; two files with the same hash both map
        // to the same version.
        return hashesByRelPath.mapNotNull { (relPath, hash) ->
            versionsByHash[hash]?.let { version -> relPath to version }
        }.toMap()
    }
}
