package dev.dorravo.launcher.version

import dev.dorravo.launcher.errors.ErrorClassifier
import dev.dorravo.launcher.loader.LoaderType
import dev.dorravo.launcher.logging.LauncherLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.aF

/**
 * Caches loader versions per Minecraft version and loader type and fetches missing ones
 * in the background.
 */
class LoaderVersionCatalog(
  private val versionCatalog: VersionCatalogService,
  private val scope: CoroutineScope,
) {
  /**
   * The loader type is part of the key, so each loader has its own list for the same Minecraft
   * version.
   */
  private data class Key(val mcVersion: String, val loaderType: LoaderType)

  private val cache = java.util.concurrent.ConcurrentHashMap<Key, List<FabricLoaderVersionInfo>>()
  private val jobs = java.util.concurrent.ConcurrentHashMap<Key, Job>()

  /** Bumped when a fetch starts and when it ends, so observers can re-read [cached]. */
  private val _revision = MutableStateFlow(0)
  val revision: StateFlow<Int> = _revision.asStateFlow()

  /** Cached versions for the pair, or an empty list when none are loaded. */
  fun cached(mcVersion: String, loaderType: LoaderType): List<FabricLoaderVersionInfo> {
    /**
     * Vanilla and blank versions never get cache entries.
     */
    if (loaderType == LoaderType.VANILLA || mcVersion.isBlank()) return emptyList()
    return cache[Key(mcVersion, loaderType)] ?: emptyList()
  }

  /** Whether a fetch for the pair is still running. */
  fun isLoading(mcVersion: String, loaderType: LoaderType): Boolean {
    if (loaderType == LoaderType.VANILLA || mcVersion.isBlank()) return false
    val key = Key(mcVersion, loaderType)
    return jobs[key]?.isActive == true
  }

  /**
   * Starts a background fetch unless the versions are already cached or being loaded.
   * Vanilla and blank Minecraft versions are ignored; expected failures are not logged.
   */
  fun ensureLoaded(mcVersion: String, loaderType: LoaderType) {
    if (mcVersion.isBlank() || loaderType == LoaderType.VANILLA) return
    val key = Key(mcVersion, loaderType)
    // A cached list, even an empty one, is never fetched again.
    if (cache.containsKey(key)) return
    if (jobs[key]?.isActive == true) return
    jobs[key] = scope.launch(Dispatchers.IO) {
      _revision.update { it + 1 }
      try {
        // Only a successful fetch is stored, so a failed or cancelled load leaves no entry and a
        // later ensureLoaded call retries it.
        withContext(aF.b) { cache[key] = fetchLoaderVersions(loaderType, mcVersion) }
      } catch (e: CancellationException) {
        // Unexpected cancellation is rethrown so the coroutine still ends cancelled; finally runs
        // either way.
        if (!ErrorClassifier.isExpected(e)) throw e
        LauncherLog.info("Loader catalog cancelled for ${loaderType.name} $mcVersion")
      } catch (e: Exception) {
        if (!ErrorClassifier.isExpected(e)) {
          LauncherLog.warn("Loader catalog failed for ${loaderType.name} $mcVersion", e)
        }
      } finally {
        // Clearing the job frees the key so a new fetch can start for it.
        jobs.remove(key)
        _revision.update { it + 1 }
      }
    }
  }

  private suspend fun fetchLoaderVersions(loaderType: LoaderType, mcVersion: String): List<FabricLoaderVersionInfo> =
    when (loaderType) {
      LoaderType.FABRIC -> versionCatalog.listFabricLoaderVersionsDetailed(mcVersion)
      LoaderType.FORGE -> versionCatalog.listForgeVersionsDetailed(mcVersion)
      LoaderType.NEOFORGE -> versionCatalog.listNeoForgeVersionsDetailed(mcVersion)
      LoaderType.VANILLA -> emptyList()
    }
}
