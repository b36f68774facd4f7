/*
 * Fills in each mod entry of an instance summary from the Fabric metadata in its jar, and returns
 * the new summary together with that metadata keyed by relative path. Each entry gets its own IO
 * coroutine in the given scope, and a shared semaphore caps how many jars are read at once.
 * awaitAll keeps the entries in their original order.
 */
package dev.dorravo.launcher.instance

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class LoadModMetadata(
    private val summary: InstanceContentSummary,
) : suspend (CoroutineScope) -> Pair<InstanceContentSummary, Map<String, FabricModMetadata>> {

    override suspend fun invoke(scope: CoroutineScope): Pair<InstanceContentSummary, Map<String, FabricModMetadata>> {
        // Coroutines on the IO dispatcher write to this map in parallel, so it must be a
        // concurrent map.
        val metadataByRelPath = ConcurrentHashMap<String, FabricModMetadata>()
        // Limits how many mod jars are read at the same time.
        val semaphore = Semaphore(6)
        val updatedEntries = summary.entries.map { entry ->
            scope.async(Dispatchers.IO) {
                if (entry.category != ContentType.MODS) return@async entry
                val plainName = DisabledFiles.stripDisabledSuffix(entry.name)
                // A disabled jar still counts once its suffix is removed; other entries pass
                // through unchanged.
                if (!plainName.endsWith(".jar", ignoreCase = true)) return@async entry
                val meta = semaphore.withPermit {
                    ModJarReader.readMetadata(Path.of(entry.filePath))
                }
                meta?.let { metadataByRelPath[entry.relativePath] = it }
                // If no metadata is found, the Fabric id and name become null, while the
                // description and version keep their old values.
                entry.copy(
                    fabricModId = meta?.id,
                    fabricModName = meta?.name,
                    description = meta?.description ?: entry.description,
                    version = meta?.version ?: entry.version,
                )
            }
        }.awaitAll()

        // Only entries whose metadata could be read appear in the returned map.
        return summary.copy(entries = updatedEntries) to metadataByRelPath.toMap()
    }
}
