/*
 * Reads Fabric metadata from the mod jars of an instance list in parallel on the IO dispatcher. It
 * returns the list with each jar entry's fabricModId filled in, plus a map from relative path to
 * metadata. Entries that are not mods, or whose name after stripDisabledSuffix does not end in
 * .jar, pass through unchanged.
 */
package dev.dorravo.launcher.instance

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal class InstanceCacheLoader(
    private val instances: InstanceList,
) : suspend (CoroutineScope) -> Pair<InstanceList, Map<String, FabricModMetadata>> {
    override suspend fun invoke(scope: CoroutineScope): Pair<InstanceList, Map<String, FabricModMetadata>> {
        val modMetadata = mutableMapOf<String, FabricModMetadata>()
        // Limits how many jars are read at the same time.
        val semaphore = Semaphore(6)
        val updated = instances.entries.map { entry ->
            scope.async(Dispatchers.IO) {
                if (entry.category != ContentCategory.MODS) return@async entry
                val realName = ModFileToggler.stripDisabledSuffix(entry.name)
                if (!realName.endsWith(".jar", ignoreCase = true)) return@async entry
                semaphore.acquire()
                val mod = try {
                    FabricModReader.readFabricMod(Path.of(entry.filePath))
                } finally {
                    semaphore.release()
                }
                // Reads finish concurrently, so writes to the shared map are synchronized.
                if (mod != null) synchronized(modMetadata) { modMetadata[entry.relativePath] = mod }
                // A null read result sets fabricModId to null, clearing any earlier value.
                entry.copy(fabricModId = mod?.id)
            }
        }.awaitAll()
        return InstanceList(updated) to modMetadata.toMap()
    }
}
