/*
 * Keeps a per-(Minecraft version, loader family) cache of loader version lists fetched from the
 * version catalog service. ensureLoaded starts at most one active fetch per key on the IO
 * dispatcher in the caller's scope. cached and isLoading only read the two maps and never suspend.
 * Observers watch revision to learn when to re-read them. Vanilla or a blank version
 * short-circuits to an empty list or false.
 */
package dev.dorravo.launcher.version

import dev.dorravo.launcher.loader.LoaderType
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.storage.ExceptionUtils
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Async, cached loader-version lookup keyed by (MC version, loader family).
 * Fetches run on [Dispatchers.IO] within the given scope; `cached()` is non-suspending
 * and [revision] changes when a fetch starts and when it completes.
 */
class LoaderVersionCatalog(
    private val versionCatalog: VersionCatalogService,
    private val scope: CoroutineScope,
) {
    /**
     * Data class equality lets a freshly built Key find the entry stored by an earlier call.
     */
    private data class Key(val mcVersion: String, val loaderType: LoaderType)

    /**
     * Empty lists are stored too, so a version with no loaders is not fetched again. A failed
     * fetch stores nothing, so a later ensureLoaded retries it.
     */
    private val cache = ConcurrentHashMap<Key, List<FabricLoaderVersionInfo>>()
    /**
     * Holds only in-flight fetches; the job's finally block removes its own entry.
     */
    private val jobs = ConcurrentHashMap<Key, Job>()

    /**
     * A full fetch moves the value by two, for example 0 to 1 at start and 1 to 2 at the end.
     */
    private val _revision = MutableStateFlow(0)

    /** Increments when an async fetch starts and again when it finishes (success or failure). */
    val revision: StateFlow<Int> = _revision.asStateFlow()

    fun cached(mcVersion: String, loaderType: LoaderType): List<FabricLoaderVersionInfo> {
        if (loaderType == LoaderType.VANILLA || mcVersion.isBlank()) return emptyList()
        return cache[Key(mcVersion, loaderType)].orEmpty()
    }

    fun isLoading(mcVersion: String, loaderType: LoaderType): Boolean {
        if (loaderType == LoaderType.VANILLA || mcVersion.isBlank()) return false
        val key = Key(mcVersion, loaderType)
        return jobs[key]?.isActive == true
    }

    /**
     * Starts an async fetch when nothing is cached or loading for [mcVersion] and [loaderType].
     * Returns immediately after a cache hit or while a job runs.
     * Runs on [Dispatchers.IO] within [scope].
     */
    fun ensureLoaded(mcVersion: String, loaderType: LoaderType) {
        if (mcVersion.isBlank() || loaderType == LoaderType.VANILLA) return
        val key = Key(mcVersion, loaderType)
        // A cache entry, even an empty one, ends the request here.
        if (cache.containsKey(key)) return
        if (jobs[key]?.isActive == true) return

        jobs[key] = scope.launch(Dispatchers.IO) {
            _revision.update { (it + 1) }
            try {
                // NonCancellable lets the fetch and cache write finish even if scope is cancelled
                // mid-request, so a completed download is not discarded.
                withContext(NonCancellable) {
                    val versions = fetchLoaderVersions(loaderType, mcVersion)
                    cache[key] = versions
                    if (versions.isNotEmpty()) {
                        FileLogger.info(
                            "Loader catalog: ${loaderType.name} $mcVersion → ${versions.size} versions",
                        )
                    } else {
                        FileLogger.warn(
                            "Loader catalog: no ${loaderType.name} versions for $mcVersion",
                        )
                    }
                }
            } catch (cancel: CancellationException) {
                // Only exceptions that ExceptionUtils.isCancellation accepts are logged and
                // swallowed; any other CancellationException propagates.
                if (ExceptionUtils.isCancellation(cancel)) {
                    FileLogger.warn("Loader catalog cancelled for ${loaderType.name} $mcVersion")
                } else {
                    throw cancel
                }
            } catch (e: Exception) {
                // Other failures are logged and swallowed, leaving the key uncached.
                if (!ExceptionUtils.isCancellation(e)) {
                    FileLogger.warn("Loader catalog failed for ${loaderType.name} $mcVersion", e)
                }
            } finally {
                // The job entry is removed before the second revision bump, so observers reacting
                // to it see isLoading return false.
                jobs.remove(key)
                _revision.update { (it + 1) }
            }
        }
    }

    /**
     * Each non-vanilla family maps to its own detailed listing call on the catalog service.
     */
    private suspend fun fetchLoaderVersions(
        loaderType: LoaderType,
        mcVersion: String,
    ): List<FabricLoaderVersionInfo> = when (loaderType) {
        LoaderType.FABRIC -> versionCatalog.listFabricLoaderVersionsDetailed(mcVersion)
        LoaderType.FORGE -> versionCatalog.listForgeVersionsDetailed(mcVersion)
        LoaderType.NEOFORGE -> versionCatalog.listNeoForgeVersionsDetailed(mcVersion)
        LoaderType.VANILLA -> emptyList()
    }
}
