package dev.dorravo.launcher.cache

import dev.dorravo.launcher.instance.ContentCacheStore
import dev.dorravo.launcher.instance.ContentFingerprint
import dev.dorravo.launcher.instance.DependencyResolver
import dev.dorravo.launcher.instance.InstanceList
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.instance.ModFileToggler
import java.io.File
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope

/**
 * Toggles a content file's enabled state and updates the cached content list.
 *
 * Only the changed entry is replaced in the in-memory state; the list is then
 * re-resolved for dependencies and written back to the in-memory and persisted caches.
 *
 * If nothing is cached for the instance, the cache is invalidated and null is returned.
 *
 * @param scope The launch scope
 * @return Updated content list after rebuild, or null if no cache was available
 */
internal class RebuildFilesLambda(private val instance: LauncherInstance, private val relativePath: String, private val enabled: Boolean, private val scanner: ContentScanner) : suspend (CoroutineScope) -> InstanceList? {
  override suspend fun invoke(scope: CoroutineScope): InstanceList? {
    val gameDir = Paths.get(instance.gameDir)
    val file = gameDir.resolve(relativePath.replace('/', File.separatorChar))
    // The file is renamed on disk before the cache check, so the toggle happens even when null is
    // returned.
    val toggledPath = ModFileToggler.toggleEnabled(file, enabled)
    // Forward slashes match the form used for stored relativePath values.
    val newRelativePath = gameDir.relativize(toggledPath).toString().replace('\\', '/')
    val newFilePath = toggledPath.toAbsolutePath().toString()

    // On a cache miss the caller gets null and must rescan.
    val cached = scanner.cache[instance.id] ?: run {
      scanner.invalidate(instance.id)
      return null
    }

    // Build a new InstanceList for dependency resolution, replacing only the changed item
    val updatedItems = cached.summary.items.map { item ->
      if (item.relativePath != relativePath) item
      else item.copy(
        enabled = enabled,
        relativePath = newRelativePath,
        filePath = newFilePath,
        name = toggledPath.fileName.toString(),
      )
    }
    val updatedList = InstanceList(updatedItems)

    val resolved = DependencyResolver.resolveDependencies(updatedList)

    // Evict any stale fingerprint cache for the game directory.
    ContentFingerprint.evictCache(gameDir)

    // The time is read after the rename so that the next load finds this cache still current.
    val newMtime = ContentScanner.dirModifiedTime(gameDir)
    scanner.cache[instance.id] = ContentScanner.CachedContentScan(newMtime, resolved)
    ContentCacheStore.writeCache(gameDir, newMtime, resolved)
    return resolved
  }
}
