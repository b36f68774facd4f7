/*
 * Keeps per-instance content summaries in two layers, an in-memory map keyed by instance id and an
 * on-disk store in the game directory, both tagged with the directory fingerprint they were built
 * from. Reading goes through summarize, which checks memory, then disk, then does a fresh scan,
 * and then through resolveSummary, which adds dependency, enrichment and update-check data and
 * stamps the entry with an enrichment time. Every install or import method changes files through
 * an installer and calls invalidate to drop both layers. All of them except installContent then
 * rebuild with refreshSummary. isLoading is true only while resolveSummary does its network-bound
 * work.
 */
package dev.dorravo.launcher.session

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.instance.ContentCacheStore
import dev.dorravo.launcher.instance.ContentFileMutation
import dev.dorravo.launcher.instance.ContentType2
import dev.dorravo.launcher.instance.InstanceContentEntry
import dev.dorravo.launcher.instance.InstanceContentScanner
import dev.dorravo.launcher.instance.InstanceContentSummary
import dev.dorravo.launcher.instance.InstanceFingerprint
import dev.dorravo.launcher.instance.InstanceRegistry
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.instance.ModDependencyLink
import dev.dorravo.launcher.instance.ModInstaller
import dev.dorravo.launcher.instance.ModUpdateMerger
import dev.dorravo.launcher.instance.ModpackDependencyResolver
import dev.dorravo.launcher.modrinth.ModrinthApi
import dev.dorravo.launcher.modrinth.ModrinthInstaller
import dev.dorravo.launcher.modrinth.ModrinthSearchResult
import dev.dorravo.launcher.modrinth.ModrinthVersionDetail
import dev.dorravo.launcher.mrpack.MrpackManager
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class ContentScanCache(
    private val instanceRegistry: InstanceRegistry,
    internal val modrinthClient: ModrinthApi,
    private val httpSessionProvider: () -> FileDownloader,
) {
    /**
     * One cache entry. dirMtime holds the value from InstanceFingerprint.getFingerprint, and an
     * enrichedAtMs of 0 marks a summary that resolveSummary has not enriched yet.
     */
    internal data class CachedContentScan(
        val dirMtime: Long,
        val summary: InstanceContentSummary,
        val enrichedAtMs: Long = 0L,
    )

    /**
     * An entry counts as valid only while its dirMtime equals the directory's current fingerprint,
     * which summarize checks on every read.
     */
    internal val summaryCache = mutableMapOf<String, CachedContentScan>()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    /**
     * A new ModInstaller is built per call, taking a fresh FileDownloader from httpSessionProvider
     * each time.
     */
    private fun createInstaller(): ModInstaller = ModInstaller(httpSessionProvider(), modrinthClient)

    suspend fun summarize(instance: LauncherInstance): InstanceContentSummary = withContext(Dispatchers.Default) {
        val gameDir = Paths.get(instance.gameDir)
        val dirMtime = directoryMtime(gameDir)
        val cached = summaryCache[instance.id]
        // A memory hit needs exact fingerprint equality. A missing entry compares null with a Long
        // and falls through to the disk cache.
        if (cached?.dirMtime == dirMtime) return@withContext cached.summary
        // The disk cache is read twice: once filtered by fingerprint for the summary, and once
        // unfiltered only to recover enrichedAtMs. That value defaults to 0, so the summary then
        // counts as unenriched.
        ContentCacheStore.readCache(gameDir, dirMtime)?.let { cachedSummary ->
            val enrichedAt = ContentCacheStore.readCache(gameDir)?.enrichedAtMs ?: 0L
            summaryCache[instance.id] = CachedContentScan(dirMtime, cachedSummary, enrichedAt)
            return@withContext cachedSummary
        }
        // restoreMrpackArchive runs first so that the scan can see a manifest re-extracted from
        // the archive; let here only orders the two calls.
        val summary = restoreMrpackArchive(instance, gameDir).let { InstanceContentScanner.scan(gameDir) }
        // A plain scan is not enriched yet: enrichedAtMs stays 0 so that resolveSummary enriches it
        ContentCacheStore.writeCache(gameDir, dirMtime, summary, 0L)
        summaryCache[instance.id] = CachedContentScan(dirMtime, summary)
        summary
    }

    /**
     * Resolves metadata for an already-scanned (fast) summary. An enriched result for the same
     * summary is reused for up to an hour.
     */
    suspend fun resolveSummary(
        instance: LauncherInstance,
        summary: InstanceContentSummary,
    ): InstanceContentSummary = withContext(Dispatchers.Default) {
        val now = System.currentTimeMillis()
        val cached = summaryCache[instance.id]
        val cacheAgeMs = now - (cached?.enrichedAtMs ?: 0L)
        // Reuse needs the very object that was stored (identity, not equality), so a summary from
        // a fresh scan or a merge is enriched again even if its content is equal. Example:
        // enriched 40 minutes ago gives an age of 2,400,000 ms, inside 0..<3,600,000, so it
        // returns at once. A negative age from a clock moved backwards re-enriches.
        if (cached != null && cached.summary === summary &&
            cached.enrichedAtMs > 0 && cacheAgeMs in 0..<3_600_000
        ) {
            return@withContext summary
        }

        _isLoading.value = true
        try {
            val gameDir = Paths.get(instance.gameDir)
            // The fingerprint is taken before the resolver runs, and this value is what gets
            // stored with the result.
            val dirMtime = directoryMtime(gameDir)
            var resolved = summary
            val depResult = ModpackDependencyResolver.resolveModpack(
                gameDir,
                resolved,
                modrinthClient,
                instance.mcVersion,
                instance.resolvedLoaderType().modrinthLoaderId()
            )
            resolved = depResult
            // Enrichment gets 5000 ms. On timeout the result from resolveModpack is kept, so a
            // slow network costs detail but does not fail the call. freshScan invalidates the
            // path's fingerprint before rescanning.
            resolved = withTimeoutOrNull(5000) {
                ModpackDependencyResolver.enrichModpackDependencies(
                    gameDir,
                    resolved,
                    modrinthClient,
                    createInstaller(),
                    instance.mcVersion,
                    instance.resolvedLoaderType().modrinthLoaderId(),
                    freshScan = { path ->
                        InstanceFingerprint.invalidate(path)
                        InstanceContentScanner.scan(path)
                    }
                )
            } ?: depResult
            // Проверка обновлений модов по индексу сборки ([ModpackUpdateCheckTask]).
            resolved = ModpackUpdateCheckTask(gameDir, instance, resolved, this@ContentScanCache)(this)

            val enrichedAt = System.currentTimeMillis()
            // The non-zero enrichedAt is what lets a later call with this same object skip the
            // work.
            summaryCache[instance.id] = CachedContentScan(dirMtime, resolved, enrichedAt)
            ContentCacheStore.writeCache(gameDir, dirMtime, resolved, enrichedAt)
            resolved
        } finally {
            // Cleared in finally so that an exception or cancellation does not leave the flag set.
            _isLoading.value = false
        }
    }

    /**
     * Manually refreshes metadata by scanning then enriching (scan + resolve combined).
     */
    suspend fun refreshSummary(instance: LauncherInstance): InstanceContentSummary {
        // When the fingerprint is unchanged, summarize returns the stored object, so a second
        // refresh within the hour passes resolveSummary's identity check and is served from cache.
        return resolveSummary(instance, summarize(instance))
    }

    suspend fun installDependency(instance: LauncherInstance, dependency: ModDependencyLink): InstanceContentSummary {
        createInstaller().installDependency(
            Paths.get(instance.gameDir),
            instance.mcVersion,
            instance.resolvedLoaderType().modrinthLoaderId() ?: "fabric",
            dependency,
        )
        invalidate(instance.id)
        return refreshSummary(instance)
    }

    suspend fun installContent(
        instance: LauncherInstance,
        entry: InstanceContentEntry,
        versionId: String? = null
    ): ContentFileMutation {
        val gameDir = Paths.get(instance.gameDir)
        val mutation = createInstaller().updateMod(
            gameDir,
            instance.mcVersion,
            instance.resolvedLoaderType().modrinthLoaderId() ?: "fabric",
            entry,
            versionId,
        )
        // Only invalidates. The caller gets the mutation and must rebuild the summary itself, for
        // example through updateSummary.
        invalidate(instance.id)
        return mutation
    }

    suspend fun resolveModpack(instance: LauncherInstance, entry: InstanceContentEntry): InstanceContentSummary {
        val gameDir = Paths.get(instance.gameDir)
        createInstaller()
        ModInstaller.installModpack(gameDir, entry)
        invalidate(instance.id)
        return refreshSummary(instance)
    }

    /**
     * Scans directly on the IO dispatcher, bypassing both caches and the fingerprint check.
     */
    suspend fun scanInstanceContent(instance: LauncherInstance, gameDir: String, isModpack: Boolean): InstanceContentSummary = withContext(Dispatchers.IO) {
        InstanceContentScanner.scan(Paths.get(gameDir))
    }

    /**
     * A null id clears the in-memory map for all instances but touches no disk cache. A given id
     * removes its memory entry and, if the registry still finds the instance, deletes its on-disk
     * cache too.
     */
    fun invalidate(instanceId: String?) {
        if (instanceId == null) {
            summaryCache.clear()
            return
        }
        summaryCache.remove(instanceId)
        instanceRegistry.findInstance(instanceId)?.let { instance ->
            ContentCacheStore.deleteCache(Paths.get(instance.gameDir))
        }
    }

    /** Включить/выключить файл содержимого ([ContentFileToggle]). */
    suspend fun setEnabledState(instance: LauncherInstance, relativePath: String, enabled: Boolean): InstanceContentSummary? =
        withContext(Dispatchers.IO) { ContentFileToggle(instance, relativePath, enabled, this@ContentScanCache).invoke(this) }

    /**
     * Returns whatever is in memory without checking the fingerprint, so the result can be stale.
     */
    fun getCachedSummary(instanceId: String): InstanceContentSummary? {
        return summaryCache[instanceId]?.summary
    }

    suspend fun importModrinthPack(instance: LauncherInstance, projectId: String, versionId: String?, source: ContentType2): InstanceContentSummary {
        val gameDir = Paths.get(instance.gameDir)
        val installer = ModrinthInstaller(httpSessionProvider(), modrinthClient)
        val result = installer.installToInstance(instance, projectId, versionId, source)
        // Each installed file is recorded in the instance's mrpack manifest under its relative
        // path.
        for (file in result.all) {
            MrpackManager.addModrinthFile(
                gameDir,
                instance.name,
                instance.mcVersion,
                file.relativePath,
                file.file,
            )
        }
        invalidate(instance.id)
        return refreshSummary(instance)
    }

    suspend fun fetchModrinthVersions(instance: LauncherInstance, projectId: String): List<ModrinthVersionDetail> {
        // A null loader id is passed through unchanged, unlike the fabric fallback used for
        // installs.
        val loader = instance.resolvedLoaderType().modrinthLoaderId()
        return modrinthClient.getVersionDetails(projectId, instance.mcVersion, loader)
    }

    suspend fun searchModrinth(
        query: String,
        projectType: String?,
        gameVersion: String?,
        loader: String?,
        limit: Int,
        offset: Int,
        sort: String
    ): ModrinthSearchResult {
        // A null project type is searched as "mod".
        return modrinthClient.searchProjects(query, projectType ?: "mod", gameVersion, loader, limit, offset, sort)
    }

    suspend fun updateSummary(
        instance: LauncherInstance,
        gameDir: Path,
        previous: InstanceContentSummary?,
        events: List<ContentFileMutation>
    ): InstanceContentSummary {
        // Invalidated first so that both the scan and the later getFingerprint call see the
        // directory after the mutations.
        InstanceFingerprint.invalidate(gameDir)
        // With a previous summary and at least one event, a fresh scan is merged with the old
        // summary and events, then resolved. Otherwise the full scan-and-resolve path runs.
        val scanned = if (previous != null && events.isNotEmpty()) {
            val updated = ModUpdateMerger.merge(InstanceContentScanner.scan(gameDir), previous, events)
            resolveSummary(instance, updated)
        } else {
            val updated = refreshSummary(instance)
            updated
        }
        // Read again after resolving and stored with the current time, overwriting what
        // resolveSummary cached, so the entry carries the fingerprint taken after any files that
        // enrichment changed.
        val dirMtime = InstanceFingerprint.getFingerprint(gameDir)
        val now = System.currentTimeMillis()
        summaryCache[instance.id] = CachedContentScan(dirMtime, scanned, now)
        ContentCacheStore.writeCache(gameDir, dirMtime, scanned, now)
        return scanned
    }

    private companion object {
        /**
         * Every cache comparison in the class uses this value.
         */
        private fun directoryMtime(path: Path): Long = InstanceFingerprint.getFingerprint(path)

        // Re-extracts the pack manifest from the downloaded .mrpack when the instance has lost it.
        private fun restoreMrpackArchive(instance: LauncherInstance, gameDir: Path) {
            // Does nothing when a manifest is readable, or when the instance lacks a pack id, an
            // installed version or the downloaded archive. For example, pack id abc at version 1.2
            // looks for abc-1.2.mrpack in the downloads directory.
            val hasManifest = MrpackManager.readManifest(gameDir) != null
            if (hasManifest) return

            val packId = instance.sourcePackId ?: return
            val installedVersion = instance.installedPackVersion ?: return
            val archivePath = LauncherPaths.downloadsDir.resolve("$packId-$installedVersion.mrpack")
            if (!archivePath.toFile().exists()) return

            MrpackManager.extractManifest(archivePath, gameDir)
        }
    }

}
