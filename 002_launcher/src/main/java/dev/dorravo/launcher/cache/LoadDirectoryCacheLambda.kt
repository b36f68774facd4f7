package dev.dorravo.launcher.cache

import dev.dorravo.launcher.instance.ContentCacheStore
import dev.dorravo.launcher.instance.InstanceList
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.instance.PathResolver
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope

/**
 * Avoids a full filesystem scan when the directory hasn't changed.
 *
 * 1. Checks in-memory cache (instant)
 * 2. Reads the persisted cache from `disk`
 * 3. Falls back to a full directory scan
 */
internal class LoadDirectoryCacheLambda(private val instance: LauncherInstance, private val scanner: ContentScanner) : suspend (CoroutineScope) -> InstanceList {
  override suspend fun invoke(scope: CoroutineScope): InstanceList {
    val gameDir = Paths.get(instance.gameDir)
    val currentMtime = ContentScanner.dirModifiedTime(gameDir)

    // 1. In-memory hit
    scanner.cache[instance.id]
      ?.takeIf { it.dirMtime == currentMtime }
      ?.let { return it.summary }

    // 2. Persisted cache, used only if it still matches the directory and is not empty
    val persisted = ContentCacheStore.readCache(gameDir)?.takeIf { it.dirMtime == currentMtime }
    if (persisted != null) {
      val list = ContentCacheStore.toInstances(persisted)
      // An empty persisted list counts as a miss and falls through to a full scan.
      if (list.items.isNotEmpty()) {
        scanner.cache[instance.id] = ContentScanner.CachedContentScan(currentMtime, list)
        return list
      }
    }

    // 3. Full scan — restore modpack data first, then rebuild via filesystem
    ContentScanner.restoreModpack(instance, gameDir)
    val list = PathResolver.scanDirectory(gameDir)
    scanner.cache[instance.id] = ContentScanner.CachedContentScan(currentMtime, list)
    return list
  }
}
