/*
 * Persists an instance's scanned content list as a JSON file inside the instance directory and
 * rebuilds it later. writeCache flattens each entry, including its optional Modrinth metadata,
 * into a PersistedContentEntry. readCache decodes the file back. toInstances turns the decoded
 * cache into an InstanceList, re-deriving categories and dropping entries whose files are gone.
 * Dependencies are not among the written fields, so they are never restored from the cache.
 */
package dev.dorravo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlin.io.path.readText
import kotlin.io.path.writeText

object ContentCacheStore {
    /**
     * Built once and shared by every read and write; its settings come from configureSerializer.
     */
    private val json = Json { configureSerializer(this) }

    private fun cachePath(instanceDir: Path): Path = instanceDir.resolve(".hf-content-cache.json")

    fun readCache(instanceDir: Path): PersistedContentCache? {
        val path = cachePath(instanceDir)
        // A missing file and a file that fails to read or decode both yield null, so callers
        // cannot tell the two cases apart.
        if (!Files.exists(path)) return null
        return runCatching { json.decodeFromString<PersistedContentCache>(path.readText()) }.getOrNull()
    }

    @JvmStatic
    fun writeCache(instanceDir: Path, lastScanMs: Long, instances: InstanceList) {
        val path = cachePath(instanceDir)
        // The parent is the instance directory itself, which is created here if it does not exist
        // yet.
        path.parent?.let { Files.createDirectories(it) }
        // Category is stored by its enum name, and the nested Modrinth metadata is flattened into
        // separate nullable fields.
        val entries = instances.entries.map { entry ->
            PersistedContentEntry(
                name = entry.name,
                category = entry.category.name,
                sizeBytes = entry.sizeBytes,
                relativePath = entry.relativePath,
                filePath = entry.filePath,
                enabled = entry.enabled,
                fabricModId = entry.fabricModId,
                updateAvailable = entry.updateAvailable,
                indexRelativePath = entry.indexRelativePath,
                modrinthProjectId = entry.modrinth?.projectId,
                modrinthTitle = entry.modrinth?.title,
                modrinthSlug = entry.modrinth?.slug,
                modrinthProjectType = entry.modrinth?.projectType,
                modrinthIconUrl = entry.modrinth?.iconUrl,
                modrinthVersionId = entry.modrinth?.versionId,
            )
        }
        val persisted = PersistedContentCache(lastScanMs = lastScanMs, entries = entries)
        // writeText replaces any existing cache file rather than appending to it.
        path.writeText(json.encodeToString(PersistedContentCache.serializer(), persisted))
    }

    @JvmStatic
    fun deleteCache(instanceDir: Path) {
        Files.deleteIfExists(cachePath(instanceDir))
    }

    @JvmStatic
    fun toInstances(cache: PersistedContentCache): InstanceList {
        val entries = cache.entries.map { persisted ->
            val category = resolveCategory(persisted.category, persisted.relativePath)
            // Modrinth metadata is rebuilt only when all four required fields are present, while
            // the icon URL and version id may stay null. An entry saved with a project id but no
            // slug comes back with modrinth set to null.
            val modrinth = if (
                persisted.modrinthProjectId != null &&
                persisted.modrinthTitle != null &&
                persisted.modrinthSlug != null &&
                persisted.modrinthProjectType != null
            ) {
                ModrinthEntryMeta(
                    projectId = persisted.modrinthProjectId,
                    title = persisted.modrinthTitle,
                    slug = persisted.modrinthSlug,
                    projectType = persisted.modrinthProjectType,
                    iconUrl = persisted.modrinthIconUrl,
                    versionId = persisted.modrinthVersionId,
                )
            } else {
                null
            }

            InstanceContentEntry(
                name = persisted.name,
                category = category,
                sizeBytes = persisted.sizeBytes,
                relativePath = persisted.relativePath,
                filePath = persisted.filePath,
                enabled = persisted.enabled,
                modrinth = modrinth,
                fabricModId = persisted.fabricModId,
                updateAvailable = persisted.updateAvailable,
                indexRelativePath = persisted.indexRelativePath,
            )
        }

        // Drop entries whose files no longer exist on disk.
        val valid = mutableListOf<InstanceContentEntry>()
        for (entry in entries) {
            if (!Path.of(entry.filePath).toFile().exists()) continue
            valid += entry
        }
        return InstanceList(valid)
    }

    private fun resolveCategory(persisted: String, relativePath: String): ContentCategory {
        // A stored name that matches a category case-insensitively wins, unless it is OTHER, which
        // is re-derived from the path below.
        ContentCategory.entries.firstOrNull { it.name.equals(persisted, ignoreCase = true) }?.let { match ->
            if (match != ContentCategory.OTHER) return match
        }
        runCatching { enumValueOf<ContentCategory>(persisted.uppercase()) }.getOrNull()?.let { parsed ->
            if (parsed != ContentCategory.OTHER) return parsed
        }
        // Backslashes become slashes so Windows-style paths match too. For example, a stored
        // "other" with relativePath Mods\sodium.jar normalizes to mods/sodium.jar and resolves to
        // MODS.
        val normalized = relativePath.replace('\\', '/').lowercase()
        return when {
            normalized.startsWith("mods/") || normalized == "mods" -> ContentCategory.MODS
            normalized.startsWith("shaderpacks/") || normalized == "shaderpacks" -> ContentCategory.SHADERS
            normalized.startsWith("resourcepacks/") || normalized == "resourcepacks" -> ContentCategory.RESOURCEPACKS
            normalized.startsWith("datapacks/") || normalized == "datapacks" -> ContentCategory.DATAPACKS
            else -> ContentCategory.OTHER
        }
    }

    private fun configureSerializer(builder: JsonBuilder) {
        builder.b()
        builder.a()
    }
}
