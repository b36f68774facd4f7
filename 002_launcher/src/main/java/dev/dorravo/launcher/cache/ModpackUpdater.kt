/*
 * Keeps the launcher's view of remote state (server status, the modpack manifest with per-pack
 * update flags, and the launcher release) in StateFlows for observers. Each refresh switches to
 * the IO dispatcher, builds a fetcher from the current urlProvider value and writes the result
 * into its flow, turning failures into fallback values or a failed Result. Manifest refreshes and
 * isManifestFresh share lastCheckTime, so one successful fetch suppresses non-forced refetches for
 * five minutes unless resetCheckTimer clears it.
 */
package dev.dorravo.launcher.cache

import dev.dorravo.launcher.instance.InstanceStore
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.update.LauncherUpdateChecker
import dev.dorravo.launcher.update.LauncherUpdateInfo
import dev.dorravo.launcher.update.ModpackManifest
import dev.dorravo.launcher.update.ModpackManifestFetcher
import dev.dorravo.launcher.update.ModpackUpdateInfo
import dev.dorravo.launcher.update.ServerStatus
import dev.dorravo.launcher.update.ServerStatusFetcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ModpackUpdater(
    private val urlProvider: () -> String,
    private val instanceRepository: InstanceStore
) {
    private val _serverStatus = MutableStateFlow(ServerStatus())
    val serverStatus: StateFlow<ServerStatus> = _serverStatus

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing

    private val _manifest = MutableStateFlow<ModpackManifest?>(null)
    val manifest: StateFlow<ModpackManifest?> = _manifest

    private val _updateInfos = MutableStateFlow<List<ModpackUpdateInfo>>(emptyList())
    val updateInfos: StateFlow<List<ModpackUpdateInfo>> = _updateInfos

    private val _launcherRelease = MutableStateFlow<LauncherUpdateInfo?>(null)
    val launcherRelease: StateFlow<LauncherUpdateInfo?> = _launcherRelease

    /**
     * Zero means no successful manifest check yet; it is set only after a manifest fetch succeeds.
     */
    private var lastCheckTime: Long = 0L

    @Volatile var enabled = true
    @Volatile var foreground = false

    val isVisible: Boolean get() = foreground
    /**
     * The 15-second interval applies only when both flags are true; any other combination polls
     * every 60 seconds.
     */
    fun getPollInterval(): Long = if (foreground && enabled) 15_000L else 60_000L

    fun isManifestFresh(): Boolean = _manifest.value != null &&
        (System.currentTimeMillis() - lastCheckTime) < 300_000L

    fun resetCheckTimer() { lastCheckTime = 0L }

    suspend fun refreshServerStatus() = withContext(Dispatchers.IO) {
        _refreshing.value = true
        // On a fetch error the previous status is kept but marked offline, rather than being
        // replaced by a default ServerStatus.
        _serverStatus.value = ServerStatusFetcher(urlProvider()).runCatching { fetch() }
            .getOrElse { _serverStatus.value.copy(isOnline = false) }
        _refreshing.value = false
    }

    suspend fun refreshLauncherRelease() = withContext(Dispatchers.IO) {
        // Any exception from the check leaves the release flow null.
        _launcherRelease.value = runCatching {
            LauncherUpdateChecker(urlProvider()).checkForUpdate()
        }.getOrNull()
    }

    suspend fun refreshModpackUpdates(
        instances: List<LauncherInstance>?,
        force: Boolean
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val now = System.currentTimeMillis()
            // Skips the fetch while the cached manifest is less than five minutes old, unless forced.
            if (!force && _manifest.value != null && now - lastCheckTime < 300_000L) return@runCatching
            val installedInstances = instances ?: instanceRepository.getInstances()
            // Pack ids from the "default" instance are skipped, and a missing hash is stored as an
            // empty string so the instance still counts as installed; if two instances share a
            // pack id, the later one wins.
            val installedSha256BySourcePackId = installedInstances
                .filter { it.id != "default" }
                .mapNotNull { instance -> instance.sourcePackId?.let { id -> id to (instance.mrpackSha256 ?: "") } }
                .toMap()
            val loadedManifest = ModpackManifestFetcher(urlProvider()).fetch()
            _manifest.value = loadedManifest
            _updateInfos.value = loadedManifest.packs.map { pack ->
                val installedSha = installedSha256BySourcePackId[pack.id]
                // Packs with no installed instance are never flagged, and the comparison ignores
                // case, so "AB12" installed against "ab12" in the manifest is not an update.
                ModpackUpdateInfo(pack, installedSha != null && !installedSha.equals(pack.sha256, ignoreCase = true))
            }
            // This records the time the call started, and only after a successful fetch, so a
            // failed fetch is retried on the next non-forced call.
            lastCheckTime = now
        }
    }

    companion object
}
