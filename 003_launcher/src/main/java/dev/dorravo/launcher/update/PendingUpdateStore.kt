package dev.dorravo.launcher.update

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.storage.SafeFileStore
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.nio.file.Path

/**
 * Persistence of the [PendingUpdate] record. Reading goes through [SafeFileStore];
 * anything other than a successful load is treated as "no pending update".
 */
object PendingUpdateStore {
    private val json = Json {
        prettyPrint = true
        // ignoreUnknownKeys lets files carrying extra fields still decode; encodeDefaults writes
        // defaulted fields too, so writtenAtEpochMs and blank strings are stored explicitly.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Path of the pending-update file. The `hf.pendingUpdatePath` system property
     * overrides it when set and not blank; otherwise it is
     * `<launcher data dir>/pending-update.json`.
     */
    fun path(): Path =
        System.getProperty("hf.pendingUpdatePath")
            ?.takeIf { it.isNotBlank() }
            ?.let { Path.of(it) }
            ?: LauncherPaths.dataDir.resolve("pending-update.json")

    /**
     * Read the pending update; returns null unless the file loads and decodes
     * successfully.
     */
    fun read(): PendingUpdate? {
        val file = path()
        val result = SafeFileStore.readOrRecover(file) { bytes ->
            json.decodeFromString<PendingUpdate>(bytes.decodeToString())
        }
        // Any LoadResult other than Ok becomes null, so callers cannot tell a missing file from an
        // unreadable one.
        return (result as? SafeFileStore.LoadResult.Ok)?.value
    }

    /** Write a pending update. */
    fun write(pending: PendingUpdate) {
        // Ensure the data dir exists; mkdirs is a no-op when present.
        LauncherPaths.dataDir.toFile().mkdirs()
        SafeFileStore.writeText(path(), json.encodeToString(PendingUpdate.serializer(), pending), false)
    }

    /** Delete the pending update file, ignoring any failure. */
    fun clear() {
        runCatching { path().toFile().delete() }
    }

    /**
     * True only when a pending update exists, its downloaded artifact is a file,
     * it passes [PendingUpdateVerifier], and its staging directory (if any) exists
     * and, for TREE_REPLACE, is usable as a portable tree.
     */
    fun isReadyForApply(pending: PendingUpdate? = read()): Boolean {
        val update = pending ?: return false
        val artifact = Path.of(update.downloadedPath).toFile()
        if (!artifact.isFile) return false
        if (!PendingUpdateVerifier.matches(update)) return false
        // A blank stagingDir means there is no staging tree to check; the artifact and verifier
        // checks alone decide.
        if (update.stagingDir.isBlank()) return true
        val stagingDir = Path.of(update.stagingDir)
        if (!stagingDir.toFile().isDirectory) return false
        // applyMode must equal TREE_REPLACE exactly, case included, before the staging tree is
        // checked for portable use.
        if (update.applyMode == "TREE_REPLACE" && !LauncherUpdateOrchestrator.portableTreeUsable(stagingDir)) {
            return false
        }
        return true
    }
}
