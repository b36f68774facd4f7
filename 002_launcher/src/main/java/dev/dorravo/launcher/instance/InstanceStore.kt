/*
 * Keeps the launcher's instance list in memory as a state flow and mirrors it to index.json under
 * the launcher root. The list starts empty until reload reads the file. upsert and removeById
 * build a new list, write it to disk and only then publish it, so observers see only lists that
 * were written. If the write throws, the flow keeps its old value. Lookups read the in-memory
 * list, not the file.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.LauncherPaths
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class InstanceStore {
    /**
     * ignoreUnknownKeys lets the index carry fields LauncherInstance does not declare, and
     * encodeDefaults writes defaulted fields too.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Resolved on each access, so it follows whatever LauncherPaths.root() returns at that moment.
     */
    private val indexFile: Path
        get() = LauncherPaths.root().resolve("index.json")

    private val instances = MutableStateFlow(emptyList<LauncherInstance>())
    val instancesFlow: StateFlow<List<LauncherInstance>> = instances.asStateFlow()

    fun getInstances(): List<LauncherInstance> = instances.value

    fun reload() {
        instances.value = loadIndex()
    }

    fun upsert(instance: LauncherInstance) {
        // Any entry with the same id is dropped and the new one appended, so an updated instance
        // moves to the end of the list.
        val updated = (instances.value.filterNot { it.id == instance.id } + instance)
        saveIndex(updated)
        instances.value = updated
    }

    fun removeById(id: String) {
        val updated = instances.value.filterNot { it.id == id }
        saveIndex(updated)
        instances.value = updated
    }

    fun findById(id: String): LauncherInstance? = instances.value.firstOrNull { it.id == id }

    private fun loadIndex(): List<LauncherInstance> {
        LauncherPaths.root().createDirectories()
        // A missing index means no instances, not an error.
        if (!indexFile.exists()) {
            return emptyList()
        }
        // Quilt loader entries are read as Fabric.
        val text = indexFile.readText()
            .replace("\"loaderType\": \"QUILT\"", "\"loaderType\": \"FABRIC\"")
            .replace("\"loaderType\":\"QUILT\"", "\"loaderType\":\"FABRIC\"")
        // Any decode failure, including a malformed entry, yields an empty list.
        return runCatching {
            json.decodeFromString(ListSerializer(LauncherInstance.serializer()), text)
        }.getOrElse {
            // Keep the unreadable index aside so the next save does not erase it.
            indexFile.copyTo(indexFile.resolveSibling("index.json.unreadable-${System.currentTimeMillis()}"))
            emptyList()
        }
    }

    private fun saveIndex(items: List<LauncherInstance>) {
        indexFile.parent?.createDirectories()
        indexFile.writeText(json.encodeToString(ListSerializer(LauncherInstance.serializer()), items))
    }
}
