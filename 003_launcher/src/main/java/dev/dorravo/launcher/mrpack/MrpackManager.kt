/*
 * Keeps an instance's .hf/modrinth.index.json in step with the files the launcher adds or removes.
 * Each change goes through the same path: readManifest loads the manifest, the file list is
 * filtered or appended in memory, and writeManifest replaces the whole file. Paths are compared
 * only after normalizePath, so "mods\\a.jar" and "mods/./a.jar" count as the same destination.
 * Project ids are parsed from download URLs of the form modrinth.com/data/<id>/, which lets an
 * entry be replaced even when its file moved.
 */
package dev.dorravo.launcher.mrpack

import dev.dorravo.launcher.modrinth.ModrinthVersionFile
import dev.dorravo.launcher.storage.SafeFileStore
import kotlinx.serialization.json.Json
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlin.io.path.createDirectories

/** Работа с modrinth.index.json внутри .hf/. */
object MrpackManager {
    fun manifestPath(instanceDir: Path): Path =
        instanceDir.resolve(".hf/modrinth.index.json")

    /** Извлекает modrinth.index.json из мрпака в .hf/. */
    fun extractManifest(mrpackPath: Path, instanceDir: Path) {
        // If the archive has no modrinth.index.json entry, the method returns without writing
        // anything.
        ZipFile(mrpackPath.toFile()).use { zip ->
            val entry = zip.getEntry("modrinth.index.json") ?: return
            val dest = manifestPath(instanceDir)
            dest.parent.createDirectories()
            // The entry is read fully into memory and written atomically.
            SafeFileStore.writeBytes(dest, zip.getInputStream(entry).use { it.readBytes() }, atomic = true)
        }
    }

    fun writeManifest(instanceDir: Path, manifest: MrpackManifest) {
        val path = manifestPath(instanceDir)
        path.parent.createDirectories()
        SafeFileStore.writeText(path, jsonFormat.encodeToString(MrpackManifest.serializer(), manifest), backupExisting = false)
    }

    /** Добавляет/обновляет запись о файле с Modrinth-источником в modrinth.index.json. */
    fun addModrinthFile(
        instanceDir: Path,
        name: String,
        versionId: String,
        relativePath: String,
        file: ModrinthVersionFile,
    ) {
        // The only path matched for replacement is the target path itself. name and versionId are
        // used only when no manifest exists yet.
        upsertFile(
            instanceDir = instanceDir,
            projectId = extractProjectId(file.url),
            relativePaths = listOf(normalizePath(relativePath)),
            relativePath = relativePath,
            file = file,
            name = name,
            versionId = versionId,
        )
    }

    /** Как [addModrinthFile], но с известным projectId и заменой записей по старым путям. */
    fun addModrinthFileDefaults(
        instanceDir: Path,
        projectId: String?,
        relativePaths: Collection<String>,
        relativePath: String,
        file: ModrinthVersionFile,
    ) {
        // A null projectId is filled in inside upsertFile from the file URL. A new manifest
        // created this way gets an empty name and versionId.
        upsertFile(instanceDir, relativePaths, relativePath, file, projectId)
    }

    private fun upsertFile(
        instanceDir: Path,
        relativePaths: Collection<String>,
        relativePath: String,
        file: ModrinthVersionFile,
        projectId: String?,
        name: String = "",
        versionId: String = "",
    ) {
        val normalized = normalizePath(relativePath)
        val matchPaths = relativePaths.map(::normalizePath).toSet()
        // Every entry written here is marked client "required" and has exactly one download URL.
        val entry = MrpackFile(
            path = normalized,
            hashes = file.hashes,
            downloads = listOf(file.url),
            env = mapOf("client" to "required"),
        )
        val extractedProjectId = projectId ?: extractProjectId(file.url)
        val existing = readManifest(instanceDir)
        if (existing != null) {
            // An old entry is dropped when its normalized path is in matchPaths or its first URL
            // yields the same project id. The new entry is then appended at the end. For example,
            // replacing mods/x-1.jar with mods/x-2.jar from the same project leaves only the x-2
            // entry.
            val updatedFiles = existing.files.filterNot { existingFile ->
                val sameDestination = normalizePath(existingFile.path) in matchPaths
                val sameProject = extractedProjectId != null &&
                    existingFile.downloads.firstOrNull()?.let(::extractProjectId) == extractedProjectId
                sameDestination || sameProject
            } + entry
            writeManifest(instanceDir, existing.copy(files = updatedFiles))
        } else {
            // With no readable manifest, a fresh one with formatVersion 1 is created that holds
            // only this entry.
            writeManifest(instanceDir, MrpackManifest(
                formatVersion = 1,
                game = "minecraft",
                versionId = versionId,
                name = name,
                files = listOf(entry),
            ))
        }
    }

    /**
     * The file is rewritten only when at least one entry was removed.
     */
    fun removeFiles(instanceDir: Path, relativePaths: Collection<String>) {
        val m = readManifest(instanceDir) ?: return
        val paths = relativePaths.map(::normalizePath).toSet()
        val filtered = m.files.filterNot { normalizePath(it.path) in paths }
        if (filtered.size != m.files.size) writeManifest(instanceDir, m.copy(files = filtered))
    }

    fun removeMissingFiles(instanceDir: Path) {
        val m = readManifest(instanceDir) ?: return
        // Each entry's raw path is resolved against instanceDir. Entries whose file no longer
        // exists are dropped.
        val filtered = m.files.filter { instanceDir.resolve(it.path).toFile().exists() }
        if (filtered.size != m.files.size) writeManifest(instanceDir, m.copy(files = filtered))
    }

    /** Приводит путь к виду a/b/c: «\» → «/», пустые части и «.» отбрасываются, «..» снимает предыдущую часть. */
    fun normalizePath(path: String): String {
        // Example: "a\\.\\b\\..\\c" becomes "a/c". A leading ".." has nothing to remove and is
        // ignored, so "../x" becomes "x".
        val parts = ArrayDeque<String>()
        for (part in path.replace('\\', '/').split('/')) {
            if (part.isBlank() || part == ".") continue
            if (part == "..") {
                parts.removeLastOrNull()
                continue
            }
            parts.addLast(part)
        }
        return parts.joinToString("/")
    }

    /**
     * Both patterns require a slash after the captured part. For example,
     * "modrinth.com/data/abc123/versions/v1/f.jar" gives project "abc123" and version "v1".
     */
    private val modrinthProjectRegex = Regex("""modrinth\.com/data/([a-zA-Z0-9]+)/""")
    private val modrinthVersionRegex = Regex("""modrinth\.com/data/[^/]+/versions/([^/]+)/""")

    fun extractProjectId(url: String): String? =
        modrinthProjectRegex.find(url)?.groupValues?.get(1)

    fun extractVersionId(url: String): String? =
        modrinthVersionRegex.find(url)?.groupValues?.get(1)

    fun readManifest(instanceDir: Path): MrpackManifest? {
        val p = manifestPath(instanceDir)
        // Any result other than Ok becomes null. Callers treat null as "no manifest", so
        // upsertFile then starts a new one.
        return when (val result = SafeFileStore.readOrRecover(p) {
            jsonFormat.decodeFromString(MrpackManifest.serializer(), it.decodeToString())
        }) {
            is SafeFileStore.LoadResult.Ok -> result.value
            else -> null
        }
    }

    /**
     * Unknown keys are skipped when decoding. Because writeManifest re-encodes from
     * MrpackManifest, fields it does not model are not written back.
     */
    private val jsonFormat = Json {
        ignoreUnknownKeys = true
    }
}
