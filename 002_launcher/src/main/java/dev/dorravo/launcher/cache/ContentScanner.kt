package dev.dorravo.launcher.cache

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.download.Downloader
import dev.dorravo.launcher.instance.ContentCacheStore
import dev.dorravo.launcher.instance.ContentCategory
import dev.dorravo.launcher.instance.ContentFingerprint
import dev.dorravo.launcher.instance.ContentOverride
import dev.dorravo.launcher.instance.FileScanner
import dev.dorravo.launcher.instance.InstanceContentEntry
import dev.dorravo.launcher.instance.InstanceList
import dev.dorravo.launcher.instance.InstanceMerger
import dev.dorravo.launcher.instance.InstanceStore
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.instance.ModDependencyLink
import dev.dorravo.launcher.instance.ModpackResolver
import dev.dorravo.launcher.instance.ModrinthModInstaller
import dev.dorravo.launcher.instance.PathResolver
import dev.dorravo.launcher.modrinth.ModrinthApi
import dev.dorravo.launcher.modrinth.ModrinthInstaller
import dev.dorravo.launcher.mrpack.MrpackReader

import java.nio.file.Path
import java.nio.file.Paths

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Provides instance content scanning with a layered cache:
 *
 * 1. **Memory** — keyed by instance ID
 * 2. **Directory cache** via [ContentCacheStore] — keyed by the directory fingerprint
 * 3. **Full scan** — reads files, resolves dependencies via the Modrinth API
 *
 * Delegates resolution to [ModpackResolver], file I/O to [FileScanner],
 * and cache staleness to [ContentFingerprint].
 */
class ContentScanner(
    private val instances: InstanceStore,
    private val modrinth: ModrinthApi,
    private val clientProvider: () -> Downloader,
) {
    /* ── Data class ────────────────────────────────────────────────── */

    /** Cached result: the directory's modification fingerprint + the resolved summary. */
    private data class CachedContentScan(
        val dirMtime: Long,
        val summary: InstanceList,
    )

    /* ── State ────────────────────────────────────────────────────── */

    private val cache: MutableMap<String, CachedContentScan> = LinkedHashMap()
    private val _scanning = MutableStateFlow(false)

    /** True when a content scan is in progress. */
    val scanning: StateFlow<Boolean> = _scanning

    /* ── Scanning ─────────────────────────────────────────────────── */

    /**
     * Returns the cached summary while the directory is unchanged, otherwise the one
     * stored in the directory cache, if any.
     */
    suspend fun scanInstance(inst: LauncherInstance): InstanceList? =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.a()) {
            val dir = Paths.get(inst.gameDir)
            // Computed on every call, even when memory holds an entry, because a memory entry
            // counts only while its fingerprint equals this one. Returns null when neither cache
            // matches; a directory cache hit is copied into memory.
            val mtime = dirModifiedTime(dir)

            // ── 1. Memory cache hit? ────────────────────────────────
            cache[inst.id]?.takeIf { it.dirMtime == mtime }?.let { return@withContext it.summary }

            // ── 2. Directory cache ──────────────────────────────────
            ContentCacheStore.readCache(dir, mtime)?.also { cache[inst.id] = CachedContentScan(mtime, it) }
        }

    /** Separate path for rebuilding content from files without cache lookup. */
    suspend fun scanInstanceFiles(
        inst: LauncherInstance,
        summary: InstanceList?,
    ): InstanceList = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.a()) {
        // One flag for all instances; it is reset in finally so a failed scan does not leave it
        // set.
        _scanning.value = true
        try {
            val dir = Paths.get(inst.gameDir)
            // The fingerprint is taken before resolving and scanning, and the entry is stored
            // under it; if the directory changes during the scan, the next lookup sees a different
            // fingerprint and ignores this entry.
            val mtime = dirModifiedTime(dir)

            val resolved = ModpackResolver.resolveInstances(
                dir, summary,
                modrinth, inst.mcVersion, inst.resolvedLoaderType().modrinthLoaderId()
            )
            val rebuilt = FileScanner.scanFiles(
                dir, inst.mcVersion,
                inst.resolvedLoaderType(), resolved, modrinth
            )

            cache[inst.id] = CachedContentScan(mtime, rebuilt)
            ContentCacheStore.writeCache(dir, mtime, rebuilt)
            rebuilt
        } finally {
            _scanning.value = false
        }
    }

    /** Build a fresh summary from on-disk metadata and files. */
    suspend fun scanAndCache(inst: LauncherInstance): InstanceList =
        scanInstanceFiles(inst, scanInstance(inst))

    /* ── Content inspector operations ────────────────────────────── */

    /** Install or update a mod via [ModrinthModInstaller], then invalidate & rebuild. */
    suspend fun refreshContent(
        inst: LauncherInstance,
        link: ModDependencyLink,
    ): InstanceList {
        val dir = Paths.get(inst.gameDir)
        // "fabric" is used when the loader has no Modrinth id.
        makeInstaller().installMod(
            dir, inst.mcVersion,
            inst.resolvedLoaderType().modrinthLoaderId() ?: "fabric",
            link
        )
        invalidate(inst.id)
        return scanAndCache(inst)
    }

    /** Update a single file via Modrinth, then invalidate the cached summary. */
    suspend fun installFileFor(
        inst: LauncherInstance,
        entry: InstanceContentEntry,
        fileHash: String? = null,
    ): ContentOverride {
        val dir = Paths.get(inst.gameDir)
        val loader = inst.resolvedLoaderType().modrinthLoaderId() ?: "fabric"
        val ov = makeInstaller().updateMod(
            dir, inst.mcVersion, loader, entry, fileHash
        )
        // No rescan here; until one runs, scanInstance returns null for this instance because both
        // caches were cleared.
        invalidate(inst.id)
        return ov
    }

    /** Rescan after a modpack change, merging overrides into the existing summary when given. */
    suspend fun scanModpack(
        inst: LauncherInstance,
        dir: Path,
        existing: InstanceList?,
        overrides: List<ContentOverride>,
    ): InstanceList {
        // Invalidate filesystem cache entry before re-scanning
        ContentFingerprint.invalidateCache(dir)
        // A merge happens only when there is both an existing summary and at least one override;
        // otherwise this is a plain rescan.
        val result = if (existing != null && overrides.isNotEmpty()) {
            scanInstanceFiles(
                inst,
                InstanceMerger.merge(
                    PathResolver.resolve(dir), existing, overrides
                )
            )
        } else {
            scanAndCache(inst)
        }
        // The fingerprint is taken again after the scan, so this entry replaces the one
        // scanInstanceFiles stored under the fingerprint taken before it.
        val mtime = ContentFingerprint.computeFingerprint(dir)
        cache[inst.id] = CachedContentScan(mtime, result)
        ContentCacheStore.writeCache(dir, mtime, result)
        return result
    }

    /** Rescan from file-on-disk metadata only (no disk cache read). */
    suspend fun rescan(
        inst: LauncherInstance,
        modpackDirPath: String?,
        folderPicker: Boolean,
    ): InstanceList = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.d()) {
        // The given path is used only for the manifest restore; scanAndCache still scans
        // inst.gameDir.
        val dir = Paths.get(modpackDirPath ?: inst.gameDir)
        // When a folder was picked, no pack manifest is restored.
        if (!folderPicker) {
            restorePackManifest(inst, dir)
        }
        // Clears both the memory and the directory cache, so the scanInstance call inside
        // scanAndCache yields null and resolution starts without a prior summary.
        invalidate(inst.id)
        scanAndCache(inst)
    }

    /** Invalidate the cache for a specific instance (or all if id is null). */
    fun invalidate(instanceId: String?) {
        // A null id clears only the memory cache; directory caches on disk are left in place.
        if (instanceId == null) {
            cache.clear()
        } else {
            // The on-disk cache is deleted only when the store still knows the instance, since its
            // directory comes from the store.
            cache.remove(instanceId)
            // Also delete cache from disk for this instance
            instances.findById(instanceId)?.let { inst ->
                ContentCacheStore.deleteCache(Paths.get(inst.gameDir))
            }
        }
    }

    /** Get the cached summary for an instance. */
    fun getCachedSummary(instanceId: String): InstanceList? = cache[instanceId]?.summary

    /**
     * Install a modpack from Modrinth: builds install plan, installs its files,
     * then rescans.
     */
    suspend fun installModrinthPack(
        inst: LauncherInstance,
        projectId: String,
        versionId: String,
        category: ContentCategory,
    ): InstanceList {
        val dir = Paths.get(inst.gameDir)
        // Files are installed in plan order; if one throws, the invalidate and rescan below do not
        // run and the old cache entries stay.
        val plan = ModrinthInstaller(clientProvider(), modrinth)
            .buildPlan(inst, projectId, versionId, category)

        // Install mod files immediately.
        plan.installedVersions().forEach { file ->
            MrpackReader.installVersion(
                dir, inst.name, inst.mcVersion,
                file.filePath(), file.downloadUrl()
            )
        }

        // Invalidate cache, rebuild from fresh files.
        invalidate(inst.id)
        return scanAndCache(inst)
    }

    /** Fetch Modrinth versions for a pack (filtered by instance compatibility). */
    suspend fun fetchVersions(
        inst: LauncherInstance,
        projectId: String,
    ): List<dev.dorravo.launcher.modrinth.ModrinthVersionDetail> =
        modrinth.listVersions(
            projectId, inst.mcVersion,
            inst.resolvedLoaderType().modrinthLoaderId()
        )

    /** Search Modrinth for packs. */
    suspend fun searchModrinth(
        query: String,
        mcVersion: String,
        loaders: String,
        projectType: String,
        offset: Int,
        limit: Int,
        sort: String,
    ): dev.dorravo.launcher.modrinth.ModrinthSearchResult =
        modrinth.search(query, mcVersion, loaders, projectType, offset, limit, sort)

    /* ── Private helpers ──────────────────────────────────────────── */

    private fun makeInstaller(): ModrinthModInstaller =
        ModrinthModInstaller(clientProvider(), modrinth)

    private fun dirModifiedTime(dir: Path): Long =
        ContentFingerprint.computeFingerprint(dir)

    /** Re-extracts the downloaded .mrpack of the instance when the directory has no pack manifest. */
    private fun restorePackManifest(inst: LauncherInstance, dir: Path) {
        if (MrpackReader.readManifest(dir) == null) {
            // Without both a pack id and an installed version there is nothing to restore.
            val packId = inst.sourcePackId ?: return
            val packVersion = inst.installedPackVersion ?: return
            // For pack id "abc" and version "1.2" this is "abc-1.2.mrpack" in the packs directory.
            val packFile = LauncherPaths.packsDir.resolve("$packId-$packVersion.mrpack")
            // If the archive is gone, the directory is scanned as it is.
            if (packFile.toFile().exists()) {
                MrpackReader.extractPack(packFile, dir)
            }
        }
    }

}
