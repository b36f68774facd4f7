/*
 * Keeps the instance list in a StateFlow, persisted to index.json in the instances directory, with
 * a per-instance manifest at <id>/.hf/instance.json that is used to rebuild the index when it is
 * missing or corrupt. loadIndex must run first to fill the list. saveInstance and removeInstance
 * write the index under a lock before publishing, so a failed write leaves the flow unchanged.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.storage.SafeFileStore
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class InstanceRegistry {

    /**
     * Unknown keys are skipped rather than failing the decode; pretty printing writes "key":
     * value, one of the two spellings decode rewrites.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    private val instancesState = MutableStateFlow<List<LauncherInstance>>(emptyList())
    val instances: StateFlow<List<LauncherInstance>> = instancesState.asStateFlow()

    /**
     * Volatile so a status set during loading is seen by readers on other threads.
     */
    @Volatile
    var lastStatus: String? = null
        private set

    private val lock = Any()

    val currentInstances: List<LauncherInstance> get() = instancesState.value

    fun clearStatus() {
        lastStatus = null
    }

    fun loadIndex() {
        Files.createDirectories(LauncherPaths.instancesDir)
        val loaded = when (val result = SafeFileStore.readOrRecover(indexPath(), ::decode)) {
            is SafeFileStore.LoadResult.Ok -> {
                if (result.fromBackup) {
                    lastStatus = "Список сборок был повреждён и восстановлен из резервной копии"
                }
                result.value
            }
            is SafeFileStore.LoadResult.Missing -> {
                // A missing index with no readable manifests writes nothing and sets no status,
                // leaving an empty list.
                val rebuilt = scanFolders()
                if (rebuilt.isNotEmpty()) {
                    lastStatus = "Список сборок восстановлен по папкам (${rebuilt.size})"
                    saveIndex(rebuilt)
                }
                rebuilt
            }
            is SafeFileStore.LoadResult.Corrupt -> {
                val rebuilt = scanFolders()
                // Unlike the missing case, the status is set even when nothing was found, and the
                // corrupt file is only overwritten if the scan found instances.
                lastStatus = "Список сборок был повреждён — восстановлено по папкам: ${rebuilt.size}"
                if (rebuilt.isNotEmpty()) {
                    saveIndex(rebuilt)
                }
                rebuilt
            }
        }
        instancesState.value = loaded
    }

    fun saveInstance(instance: LauncherInstance) {
        synchronized(lock) {
            // Replace-or-append keyed by id: saving b into [a, b, c] gives [a, c, b], so updated
            // instances move to the end.
            val list = (instancesState.value.filterNot { it.id == instance.id } + instance)
            saveIndex(list)
            // Manifest failures are only logged, whereas a saveIndex exception propagates before
            // the flow is updated.
            writeManifest(instance)
            instancesState.value = list
        }
    }

    fun removeInstance(instanceId: String) {
        synchronized(lock) {
            val list = instancesState.value.filterNot { it.id == instanceId }
            // Only the index changes; the folder and manifest stay, so a later rebuild by
            // scanFolders would list the instance again.
            saveIndex(list)
            instancesState.value = list
        }
    }

    fun findInstance(instanceId: String): LauncherInstance? =
        instancesState.value.firstOrNull { it.id == instanceId }

    private fun scanFolders(): List<LauncherInstance> {
        // An unreadable or absent instances directory gives an empty list; folders whose manifest
        // does not load as Ok are dropped silently.
        val folders = runCatching {
            LauncherPaths.instancesDir.listDirectoryEntries().filter { it.isDirectory() }
        }.getOrElse { emptyList() }

        return folders.mapNotNull { folder ->
            when (val result = SafeFileStore.readOrRecover(manifestPath(folder)) { bytes ->
                decodeInstance(bytes)
            }) {
                is SafeFileStore.LoadResult.Ok -> result.value
                else -> null
            }
        }.also { list ->
            if (list.isNotEmpty()) {
                FileLogger.warn("Rebuilt instance index from ${list.size} folders")
            }
        }
    }

    private fun manifestPath(folder: Path) =
        folder.resolve(".hf").resolve("instance.json")

    private fun writeManifest(instance: LauncherInstance) {
        runCatching {
            val folder = LauncherPaths.instancesDir.resolve(instance.id)
            SafeFileStore.writeText(
                manifestPath(folder),
                json.encodeToString<LauncherInstance>(instance),
            )
        }.onFailure { e ->
            FileLogger.warn("Could not write manifest for ${instance.id}", e)
        }
    }

    /**
     * Writes manifests only where none exists, never overwriting, and reads the current list
     * without the lock, so call it after loadIndex.
     */
    fun ensureManifests() {
        instancesState.value.forEach { instance ->
            val folder = LauncherPaths.instancesDir.resolve(instance.id)
            if (!manifestPath(folder).toFile().exists()) {
                writeManifest(instance)
            }
        }
    }

    private fun indexPath() = LauncherPaths.instancesDir.resolve("index.json")

    private fun saveIndex(list: List<LauncherInstance>) {
        SafeFileStore.writeText(
            indexPath(),
            json.encodeToString<List<LauncherInstance>>(list),
        )
    }

    /**
     * Only the pretty-printed and the compact spelling are rewritten; any other spacing around the
     * colon keeps the QUILT value.
     */
    private fun decode(bytes: ByteArray): List<LauncherInstance> {
        // Entries stored with the Quilt loader type are read back as Fabric
        val text = bytes.decodeToString()
            .replace("\"loaderType\": \"QUILT\"", "\"loaderType\": \"FABRIC\"")
            .replace("\"loaderType\":\"QUILT\"", "\"loaderType\":\"FABRIC\"")
        return json.decodeFromString<List<LauncherInstance>>(text)
    }

    private fun decodeInstance(bytes: ByteArray): LauncherInstance =
        json.decodeFromString(bytes.decodeToString())
}
