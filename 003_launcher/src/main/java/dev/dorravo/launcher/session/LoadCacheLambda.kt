/*
 * Loads an instance's content summary from the in-memory cache, then the persisted cache, then a
 * full scan, accepting a cached copy only when its stored directory mtime equals the current one.
 */
package dev.dorravo.launcher.session

import dev.dorravo.launcher.instance.ContentCacheStore
import dev.dorravo.launcher.instance.InstanceContentScanner
import dev.dorravo.launcher.instance.InstanceContentSummary
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.session.ContentScanCache.CachedContentScan
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope

internal class LoadCacheLambda(private val instance: LauncherInstance, private val cache: ContentScanCache) {
	suspend fun invoke(scope: CoroutineScope): InstanceContentSummary {
		val path = Paths.get(instance.gameDir)
		val dirMtime = cache.directoryMtime(path)
		cache.summaryCache[instance.id]?.takeIf { it.dirMtime == dirMtime }?.let { return it.summary }
		// Persisted caches below schema version 6 are ignored and rescanned
		ContentCacheStore.readCache(path)
			?.takeIf { it.dirMtime == dirMtime && it.schemaVersion >= 6 }
			?.let { persisted ->
				ContentCacheStore.toContentSnapshot(persisted)
					.takeIf { it.entries.isNotEmpty() }
					?.let { snapshot ->
						cache.summaryCache[instance.id] =
							CachedContentScan(dirMtime, snapshot, persisted.enrichedAtMs)
						// An empty persisted snapshot is not used and falls through to a rescan.
						return snapshot
					}
			}
		cache.restoreMrpackArchive(instance, path)
		val result = InstanceContentScanner.scan(path)
		// The fresh scan is cached under the mtime read before scanning, without an enrichment
		// time.
		cache.summaryCache[instance.id] = CachedContentScan(dirMtime, result)
		return result
	}
}
