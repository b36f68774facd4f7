/*
 * Switches one content file on or off on disk, then patches the cached summary in place instead of
 * rescanning: the toggled entry is rebuilt from the returned path, dependencies are relinked, and
 * the result is saved to memory and disk under a fresh fingerprint.
 */
package dev.dorravo.launcher.session

import dev.dorravo.launcher.instance.DependencyResolver
import dev.dorravo.launcher.instance.DisabledFiles
import dev.dorravo.launcher.instance.ContentCacheStore
import dev.dorravo.launcher.instance.InstanceFingerprint
import dev.dorravo.launcher.instance.InstanceContentSummary
import dev.dorravo.launcher.instance.LauncherInstance
import java.io.File
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import dev.dorravo.launcher.session.ContentScanCache.CachedContentScan

internal class ContentFileToggle(private val instance: LauncherInstance, private val relativePath: String, private val enabled: Boolean, private val cache: ContentScanCache) {
	suspend fun invoke(scope: CoroutineScope): InstanceContentSummary? {
		val gameDir = Paths.get(instance.gameDir)
		val fileToggled = gameDir.resolve(relativePath.replace('/', File.separatorChar))
		val file = DisabledFiles.setEnabled(fileToggled, enabled)
		// The toggle can hand back a different path than the one requested, so the entry's name
		// and paths come from it, with separators turned to '/' to match stored relative paths.
		val newRelativePath = gameDir.relativize(file).toString().replace('\\', '/')
		val newFilePath = file.toAbsolutePath().toString()
		// With no cached summary the file stays toggled on disk, but the cache entry is dropped
		// and null returned.
		val currentSummary = cache.summaryCache[instance.id] ?: run { cache.invalidate(instance.id);return null }
		// Entries are matched on the old relative path, so only the toggled file's entry changes.
		val entries = currentSummary.summary.entries.map { if (it.relativePath != relativePath) it else it.copy(name = file.fileName.toString(), relativePath = newRelativePath, filePath = newFilePath, enabled = enabled) }
		val updated = InstanceContentSummary(entries)
		val summary = DependencyResolver.linkDependencies(updated)
		InstanceFingerprint.invalidate(gameDir)
		val mtime = InstanceFingerprint.getFingerprint(gameDir)
		// The earlier enrichment time is kept, since only one entry changed.
		cache.summaryCache[instance.id] = CachedContentScan(mtime, summary, currentSummary.enrichedAtMs)
		ContentCacheStore.writeCache(gameDir, mtime, summary, currentSummary.enrichedAtMs)
		return summary
	}
}
