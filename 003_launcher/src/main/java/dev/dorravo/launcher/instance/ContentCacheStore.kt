/*
 * Saves a snapshot of an instance's installed content as JSON inside the instance folder and
 * rebuilds the snapshot from that file. writeCache flattens each entry into flat fields, including
 * the nested Modrinth metadata, and tags the file with schema 6 and the caller's folder
 * fingerprint. The fingerprint overload of readCache returns a snapshot only when the fingerprint
 * matches, the schema is at least 6, and some entries still exist on disk. toContentSnapshot
 * restores each category from the stored name, or from the folder prefix when the name gives no
 * category. A missing or undecodable file yields null instead of an exception.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.storage.SafeFileStore
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.serialization.json.Json

object ContentCacheStore {

    /**
     * ignoreUnknownKeys lets a file with extra fields still decode, and encodeDefaults writes
     * default-valued fields too, so every field appears in the file.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private fun cacheFile(instancePath: Path): Path =
        instancePath.resolve(".hf-content-cache.json")

    /**
     * This overload checks neither the fingerprint nor the schema. An absent file returns null,
     * and so does any read or decode error, which runCatching catches.
     */
    fun readCache(instancePath: Path): PersistedContentCache? {
        val file = cacheFile(instancePath)
        if (!Files.exists(file)) return null
        return runCatching {
            json.decodeFromString<PersistedContentCache>(file.readText())
        }.getOrNull()
    }

    /** Снимок из кэша, если он снят при том же отпечатке папок (схема 6 и новее). */
    fun readCache(instancePath: Path, fingerprint: Long): InstanceContentSummary? =
        readCache(instancePath)
            ?.takeIf { it.dirMtime == fingerprint && it.schemaVersion >= 6 }
            ?.let(::toContentSnapshot)
            ?.takeIf { it.entries.isNotEmpty() }

    /**
     * The schema version is fixed at 6, which matches the >= 6 filter in the fingerprint reader.
     * The fingerprint is stored in the dirMtime field, and that field is what the reader compares
     * against.
     */
    fun writeCache(
        instancePath: Path,
        fingerprint: Long,
        summary: InstanceContentSummary,
        savedAtEpochMs: Long,
    ) {
        val file = cacheFile(instancePath)
        // This creates the instance directory if it is missing, so the write has somewhere to go.
        file.parent?.let { Files.createDirectories(it) }
        val persisted = PersistedContentCache(
            schemaVersion = 6,
            dirMtime = fingerprint,
            enrichedAtMs = savedAtEpochMs,
            entries = summary.entries.map { entry ->
                PersistedContentEntry(
                    name = entry.name,
                    category = entry.category.name,
                    sizeBytes = entry.sizeBytes,
                    relativePath = entry.relativePath,
                    filePath = entry.filePath,
                    enabled = entry.enabled,
                    fabricModId = entry.fabricModId,
                    fabricModName = entry.fabricModName,
                    updateAvailable = entry.updateAvailable,
                    indexRelativePath = entry.indexRelativePath,
                    modrinthProjectId = entry.modrinth?.projectId,
                    modrinthTitle = entry.modrinth?.title,
                    modrinthSlug = entry.modrinth?.slug,
                    modrinthProjectType = entry.modrinth?.projectType,
                    modrinthIconUrl = entry.modrinth?.iconUrl,
                    modrinthVersionId = entry.modrinth?.versionId,
                    dependencies = entry.dependencies,
                    description = entry.description,
                    version = entry.version,
                )
            },
        )
        SafeFileStore.writeText(
            path = file,
            text = json.encodeToString(PersistedContentCache.serializer(), persisted),
            backupExisting = false,
        )
    }

    fun deleteCache(instancePath: Path) {
        Files.deleteIfExists(cacheFile(instancePath))
    }

    /**
     * Entries whose filePath no longer exists are dropped after mapping, so the result can be
     * empty. The fingerprint reader treats an empty result as no cache.
     */
    fun toContentSnapshot(cache: PersistedContentCache): InstanceContentSummary =
        InstanceContentSummary(
            cache.entries.map { persisted ->
                val category = resolveCategory(persisted.category, persisted.relativePath)
                InstanceContentEntry(
                    name = persisted.name,
                    category = category,
                    sizeBytes = persisted.sizeBytes,
                    relativePath = persisted.relativePath,
                    filePath = persisted.filePath,
                    enabled = persisted.enabled,
                    // Modrinth metadata is restored only when all required fields were persisted
                    modrinth = if (persisted.modrinthProjectId != null && persisted.modrinthTitle != null &&
                        persisted.modrinthSlug != null && persisted.modrinthProjectType != null
                    ) {
                        // Only iconUrl and versionId may stay null here. The other four fields
                        // were checked above, so a partly saved record gives null metadata instead
                        // of a half-filled object.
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
                    },
                    fabricModId = persisted.fabricModId,
                    fabricModName = persisted.fabricModName,
                    dependencies = persisted.dependencies,
                    updateAvailable = persisted.updateAvailable,
                    indexRelativePath = persisted.indexRelativePath,
                    description = persisted.description,
                    version = persisted.version,
                )
            }
                .filter { Path.of(it.filePath).toFile().exists() }
        )

    // Stored category name first, then the folder the file lives in
    private fun resolveCategory(category: String, relativePath: String): ContentType {
        // A stored name matches case-insensitively, but OTHER is rejected. For example, category
        // "other" with relativePath "mods/a.jar" falls through to the folder check and resolves to
        // MODS.
        ContentType.entries.firstOrNull { it.name.equals(category, ignoreCase = true) }
            ?.takeUnless { it == ContentType.OTHER }
            ?.let { return it }

        // For names that are not enum constants, valueOf throws, and runCatching turns that into
        // null.
        runCatching { ContentType.valueOf(category.uppercase()) }
            .getOrNull()
            ?.takeUnless { it == ContentType.OTHER }
            ?.let { return it }

        // Backslashes are converted and the text is lowercased, so "Mods\\a.jar" becomes
        // "mods/a.jar" and matches the mods prefix.
        val normalized = relativePath.replace('\\', '/').lowercase()
        return when {
            normalized.startsWith("mods/") || normalized == "mods" -> ContentType.MODS
            normalized.startsWith("shaderpacks/") || normalized == "shaderpacks" -> ContentType.SHADERS
            normalized.startsWith("resourcepacks/") || normalized == "resourcepacks" -> ContentType.RESOURCEPACKS
            normalized.startsWith("datapacks/") || normalized == "datapacks" -> ContentType.DATAPACKS
            else -> ContentType.OTHER
        }
    }
}
