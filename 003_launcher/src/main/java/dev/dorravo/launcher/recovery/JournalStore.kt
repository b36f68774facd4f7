/*
 * Persists JournalEntry records as pretty-printed JSON files, one per key, in a journal directory
 * under LauncherPaths.dataDir. Writes go through SafeFileStore.writeText, and reads go through
 * SafeFileStore.readOrRecover with the private decode function. loadAll lists the directory and
 * reuses load for each file, so an unreadable or undecodable entry is dropped instead of failing
 * the whole scan.
 */
package dev.dorravo.launcher.recovery

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.storage.SafeFileStore
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

object JournalStore {
    private val json = Json {
        // Lets files that carry fields JournalEntry lacks still decode.
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    private fun journalDirectory(): Path = LauncherPaths.dataDir.resolve("journal")

    /**
     * Characters other than letters, digits, dot, underscore and hyphen become underscores, so key
     * "a/b" maps to a_b.json.
     */
    private fun journalFile(key: String): Path =
        journalDirectory().resolve(key.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json")

    /**
     * Creates an entry and saves it right away. The same [key] always resolves
     * to the same file.
     */
    fun create(key: String, type: String, phase: String, data: Map<String, String>): JournalEntry {
        val entry = JournalEntry(key = key, type = type, phase = phase, data = data)
        save(entry)
        return entry
    }

    fun save(entry: JournalEntry) {
        SafeFileStore.writeText(
            path = journalFile(entry.key),
            text = json.encodeToString(JournalEntry.serializer(), entry),
            backupExisting = false,
        )
    }

    fun load(key: String): JournalEntry? {
        val file = journalFile(key)
        if (!Files.exists(file)) return null
        // Any result other than Ok yields null, the same as a missing file.
        return when (val result = SafeFileStore.readOrRecover(file, ::decode)) {
            is SafeFileStore.LoadResult.Ok<*> -> result.value as JournalEntry?
            else -> null
        }
    }

    fun clear(key: String) {
        runCatching {
            Files.deleteIfExists(journalFile(key))
        }.onFailure { error ->
            FileLogger.warn("Could not clear journal $key", error)
        }
    }

    fun loadAll(): List<JournalEntry> {
        val directory = journalDirectory()
        if (!Files.exists(directory)) return emptyList()

        val files = runCatching {
            directory.listDirectoryEntries("*.json")
        }.getOrDefault(emptyList())

        // The file names are already sanitized, so sanitizing them again inside load resolves to
        // the same file.
        return files.mapNotNull { file -> load(file.name.removeSuffix(".json")) }
    }

    private fun decode(bytes: ByteArray): JournalEntry =
        json.decodeFromString(JournalEntry.serializer(), bytes.decodeToString())
}
