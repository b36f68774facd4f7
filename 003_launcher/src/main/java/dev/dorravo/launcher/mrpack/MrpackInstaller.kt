/*
 * Installs modpack updates into an instance's game directory. The two public entry points run
 * ApplyPackUpdate or PendingSwapResumer on the IO dispatcher. runStagedUpdate performs the swap
 * from .hf/staging and .hf/pending.mrpack in a fixed order: move staged files, delete files the
 * new manifest dropped, apply overrides, write the manifest, save the instance, then clean up. The
 * journal entry and staged data are cleared only after the instance is saved, so a failure in any
 * earlier step leaves them in place.
 */
package dev.dorravo.launcher.mrpack

import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.files.SafePaths
import dev.dorravo.launcher.instance.InstanceRegistry
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.recovery.JournalEntry
import dev.dorravo.launcher.recovery.JournalStore
import dev.dorravo.launcher.storage.SafeFileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.deleteRecursively
import kotlin.io.readText

class MrpackInstaller(
    internal val hashVerifier: FileDownloader,
    private val instanceRegistry: InstanceRegistry,
) {
    /**
     * The default of -1 never matches, because steps count up from 0. Setting it to n throws at
     * the nth crash point. With two staged files, steps 0 and 1 follow the moves, step 2 follows
     * the deletions and step 3 follows the overrides.
     */
    private var crashAtStep: Int = -1

    suspend fun applyPackUpdate(
        currentGameDir: Path,
        newModpackFile: Path,
        modrinthVersionId: String? = null,
        uiLang: String = "ru",
        beforeSave: (LauncherInstance) -> LauncherInstance = { it },
        onProgress: (String) -> Unit = {},
    ): LauncherInstance = withContext(
        Dispatchers.IO,
        ApplyPackUpdate(
            newModpackFile,
            onProgress,
            uiLang,
            currentGameDir,
            modrinthVersionId,
            this@MrpackInstaller,
            beforeSave,
        ),
    )

    suspend fun applyJournalAsync(entry: JournalEntry): LauncherInstance? = withContext(
        Dispatchers.IO,
        PendingSwapResumer(entry, this@MrpackInstaller),
    )

    internal fun runStagedUpdate(
        entry: JournalEntry,
        currentGameDir: Path,
        beforeSave: (LauncherInstance) -> LauncherInstance,
    ): LauncherInstance {
        val gameDir = currentGameDir
        val hfRoot = gameDir.resolve(".hf")
        val staging = hfRoot.resolve("staging")
        val pendingMrpack = hfRoot.resolve("pending.mrpack")
        val manifest = ModpackReader.readManifest(pendingMrpack)
        val newIndex = indexFiles(manifest)

        var step = 0
        fun crashPoint() {
            val current = step++
            if (current == crashAtStep) {
                throw IllegalStateException("Simulated crash at swap step $current")
            }
        }

        // 1. Move staged content files into the instance.
        if (Files.exists(staging)) {
            // The staged paths are collected into a list and the walk stream is closed before any
            // file is moved. Unfinished ".part" files are left behind.
            val stagedFiles = Files.walk(staging).use { stream ->
                stream.filter { isCompleteFile(it) }.toList()
            }
            for (staged in stagedFiles) {
                // Separators are normalised so the path matches manifest keys, e.g. "mods\a.jar"
                // becomes "mods/a.jar". A null from resolveWithin skips that file.
                val relative = staging.relativize(staged).toString().replace('\\', '/')
                val target = SafePaths.resolveWithin(gameDir, relative) ?: continue
                target.parent?.let { Files.createDirectories(it) }
                SafeFileStore.moveAtomically(staged, target)
                crashPoint()
            }
        }

        // 2. Delete files removed by the new manifest (prefer the previous manifest if saved).
        val prevManifestPath = hfRoot.resolve("modrinth.index.prev.json")
        // A saved previous manifest is preferred. If it is missing or unreadable, the manifest
        // currently stored in the game directory is used. If neither exists, no deletions happen.
        val oldManifest = readPreviousManifest(prevManifestPath)
            ?: MrpackManager.readManifest(gameDir)
        if (oldManifest != null) {
            val oldIndex = indexFiles(oldManifest)
            // Only paths dropped from the manifest are deleted. For example, old keys {mods/a.jar,
            // mods/b.jar} and new keys {mods/b.jar} delete only mods/a.jar.
            val removed = oldIndex.keys - newIndex.keys
            val protected = setOf("saves", ".hf")
            for (path in removed) {
                // The first segment is lowercased, so "Saves/x" and "saves/x" are both protected.
                val segment = path.replace('\\', '/').substringBefore('/').lowercase()
                if (segment in protected) continue
                val target = SafePaths.resolveWithin(gameDir, path) ?: continue
                Files.deleteIfExists(target)
                // Also remove the .disabled variant.
                val disabled = target.resolveSibling(target.fileName.toString() + ".disabled")
                Files.deleteIfExists(disabled)
            }
        }
        crashPoint()

        // 3. Overrides.
        ModpackOverrides.deleteStaleOverrides(pendingMrpack, gameDir, newIndex.keys)
        ModpackOverrides.extractOverrides(pendingMrpack, gameDir)
        crashPoint()

        // 4. Persist manifest.
        MrpackManager.writeManifest(gameDir, manifest)

        // 5. Update the LauncherInstance.
        val current = instanceRegistry.currentInstances.firstOrNull {
            it.gameDir == gameDir.toString()
        } ?: throw IllegalStateException("Instance directory not registered")
        // beforeSave sees the instance with the manifest already applied. A modrinthVersionId in
        // the journal data then overrides whatever value beforeSave set.
        var updated = beforeSave(applyToInstance(current, manifest))
        // Apply modrinthVersionId from journal data if present.
        val jvid = entry.data["modrinthVersionId"]
        if (jvid != null) updated = updated.copy(modrinthVersionId = jvid)

        instanceRegistry.saveInstance(updated)

        // 6. Cleanup.
        JournalStore.clear(entry.key)
        staging.toFile().deleteRecursively()
        Files.deleteIfExists(pendingMrpack)
        Files.deleteIfExists(prevManifestPath)

        return updated
    }

    private fun readPreviousManifest(path: Path): MrpackManifest? {
        if (!Files.exists(path)) return null
        return try {
            val json = path.toFile().readText()
            // Unknown keys are ignored, and any parse or read failure yields null, so a corrupt
            // previous manifest falls back to the stored one.
            val format = Json { ignoreUnknownKeys = true }
            format.decodeFromString(MrpackManifest.serializer(), json)
        } catch (_: Throwable) {
            null
        }
    }

    companion object {
        private fun isCompleteFile(path: Path): Boolean =
            Files.isRegularFile(path) && !path.fileName.toString().endsWith(".part")

        /**
         * For example, "foo.mrpack" becomes "pack-foo.mrpack".
         */
        fun packDirName(pack: Path): String = "pack-${pack.fileName}"

        /**
         * A size is checked only when it is positive. SHA-1 is preferred: when it is present,
         * SHA-512 is never consulted. With no hash at all this returns false, so the file is
         * treated as needing download.
         */
        fun matchesHashes(target: Path, mf: MrpackFile): Boolean {
            if (!Files.isRegularFile(target)) return false
            val size = mf.fileSize
            if (size != null && size > 0L && Files.size(target) != size) return false
            val sha1 = mf.hashes["sha1"]
            if (sha1 != null) return FileDownloader.sha1Hex(target).equals(sha1, ignoreCase = true)
            val sha512 = mf.hashes["sha512"]
            if (sha512 != null) {
                return FileDownloader.sha512Hex(target).equals(sha512, ignoreCase = true)
            }
            return false
        }
    }
}

/**
 * Entries marked "unsupported" for the client are dropped. Keys are normalised paths, and if two
 * entries normalise to the same path, the later one wins.
 */
internal fun indexFiles(manifest: MrpackManifest): Map<String, MrpackFile> =
    manifest.files
        .filter { it.env?.get("client") != "unsupported" }
        .associateBy { MrpackManager.normalizePath(it.path) }
