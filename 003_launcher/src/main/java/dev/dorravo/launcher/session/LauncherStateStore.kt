/*
 * Holds the launcher's shared UI state as StateFlows: server status, modpack manifest and its
 * update flags, launcher update, news and promo. Each refresh method runs its network client on
 * the IO dispatcher, catches failures and publishes a fallback value instead of throwing. Modpack
 * update flags are derived from the cached manifest plus the registry's current instances, and
 * lastCheckTime decides whether that manifest still counts as fresh. The visibility and focus
 * flags set from outside pick the polling interval.
 */
package dev.dorravo.launcher.session

import dev.dorravo.launcher.instance.InstanceRegistry
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.update.LauncherNewsClient
import dev.dorravo.launcher.update.LauncherNewsItem
import dev.dorravo.launcher.update.LauncherPromoClient
import dev.dorravo.launcher.update.LauncherPromoItem
import dev.dorravo.launcher.update.LauncherUpdateInfo
import dev.dorravo.launcher.update.LauncherUpdateService
import dev.dorravo.launcher.update.ModpackManifest
import dev.dorravo.launcher.update.ModpackUpdateInfo
import dev.dorravo.launcher.update.ServerStatus
import dev.dorravo.launcher.update.ServerStatusClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * The base URL is read through a lambda on every refresh, so each client is built against the URL
 * current at call time.
 */
class LauncherStateStore(
    internal val baseUrlProvider: () -> String,
    internal val instanceRepository: InstanceRegistry,
) {
    private val _serverStatus = MutableStateFlow(ServerStatus())
    val serverStatus: StateFlow<ServerStatus> = _serverStatus

    private val _serverRefreshing = MutableStateFlow(false)
    val serverRefreshing: StateFlow<Boolean> = _serverRefreshing

    /**
     * Internal rather than private so code elsewhere in the module can publish a manifest and its
     * update list.
     */
    internal val _modpackManifest = MutableStateFlow<ModpackManifest?>(null)
    val modpackManifest: StateFlow<ModpackManifest?> = _modpackManifest

    internal val _modpackUpdates = MutableStateFlow<List<ModpackUpdateInfo>>(emptyList())
    val modpackUpdates: StateFlow<List<ModpackUpdateInfo>> = _modpackUpdates

    private val _launcherUpdate = MutableStateFlow<LauncherUpdateInfo?>(null)
    val launcherUpdate: StateFlow<LauncherUpdateInfo?> = _launcherUpdate

    private val _launcherNews = MutableStateFlow<List<LauncherNewsItem>>(emptyList())
    val launcherNews: StateFlow<List<LauncherNewsItem>> = _launcherNews

    private val _launcherPromo = MutableStateFlow<LauncherPromoItem?>(null)
    val launcherPromo: StateFlow<LauncherPromoItem?> = _launcherPromo

    /**
     * Epoch milliseconds of the last manifest check; zero makes the cache look stale.
     */
    internal var lastCheckTime = 0L

    /**
     * Volatile because these flags are written from UI callbacks and read by pollers that may run
     * on other threads.
     */
    @Volatile
    private var visible = true

    @Volatile
    private var focused = false

    fun setVisible(v: Boolean) {
        visible = v
    }

    fun isVisible(): Boolean = visible

    fun setFocused(f: Boolean) {
        focused = f
    }

    fun isFocused(): Boolean = focused

    fun isActivelyFocused(): Boolean = focused

    /**
     * Polls every 15 s only when the window is both focused and visible; any other combination
     * falls back to 60 s.
     */
    fun getPollInterval(): Long =
        if (focused && visible) 15000L else 60000L

    /** Манифест сборок уже загружен. */
    fun isLoaded(): Boolean = _modpackManifest.value != null

    /**
     * With a manifest loaded, a check 299 000 ms ago is fresh and one at 300 000 ms (five minutes)
     * is not; with no manifest it is never fresh.
     */
    fun isModpackCacheFresh(): Boolean {
        val elapsed = System.currentTimeMillis() - lastCheckTime
        return _modpackManifest.value != null && elapsed < 300000L
    }

    fun recomputeModpackUpdates() {
        // Resetting the timestamp marks the cached manifest as stale.
        lastCheckTime = 0
        // Any exception from the registry or the calculator is swallowed, leaving the previous
        // update list in place.
        runCatching {
            val currentInstances = instanceRepository.currentInstances
            // The return leaves the whole method when no manifest is loaded yet, so updates stay
            // unchanged.
            val current = _modpackManifest.value ?: return
            _modpackUpdates.value = ModpackUpdateCalculator.calculateModpackUpdates(current, currentInstances)
        }
    }

    suspend fun refreshServerStatus() {
        withContext(Dispatchers.IO) {
            _serverRefreshing.value = true
            val client = ServerStatusClient(baseUrlProvider())
            // On failure the previous status is kept with only online forced to false, so other
            // fields shown in the UI survive.
            _serverStatus.value = runCatching { client.fetch() }.getOrElse {
                _serverStatus.value.copy(online = false)
            }
            _serverRefreshing.value = false
        }
    }

    suspend fun refreshLauncherNews() {
        withContext(Dispatchers.IO) {
            _launcherNews.value = runCatching {
                // Only the first three news items are kept; a failed fetch clears the list.
                LauncherNewsClient(baseUrlProvider()).fetch().items.take(3)
            }.getOrDefault(emptyList())
        }
    }

    suspend fun refreshLauncherPromo(dismissedId: String?) {
        withContext(Dispatchers.IO) {
            // A failed fetch clears the promo to null rather than keeping a stale one.
            _launcherPromo.value = runCatching {
                LauncherPromoClient(baseUrlProvider())
                    .fetch(dismissedId)
                    .promo
            }.getOrNull()
        }
    }

    suspend fun checkLauncherUpdate() {
        withContext(Dispatchers.IO) {
            _launcherUpdate.value = runCatching {
                LauncherUpdateService(baseUrlProvider()).checkForUpdate()
            }.getOrNull()
        }
    }

    // Both states currently use the same hourly interval.
    fun getLauncherUpdateInterval(): Long =
        if (visible) 3600000L else 3600000L

    companion object ModpackUpdateCalculator {
        fun calculateModpackUpdates(
            manifest: ModpackManifest,
            currentInstances: List<LauncherInstance>,
        ): List<ModpackUpdateInfo> {
            // Maps each installed pack id to its instance hash, skipping the "default" instance
            // and instances without a pack id; with duplicate pack ids the last instance wins.
            val installedHashes = currentInstances
                .filter { it.id != "default" }
                .mapNotNull { instance ->
                    instance.sourcePackId?.let { packId -> packId to instance.mrpackSha256.orEmpty() }
                }
                .toMap()
            return manifest.packs.map { pack ->
                val currentSha = installedHashes[pack.id]
                // Pack hash "ABC" against installed "abc" gives no update; a pack with no
                // installed instance is never flagged.
                ModpackUpdateInfo(
                    pack = pack,
                    updateAvailable = currentSha != null && !currentSha.equals(pack.sha256, ignoreCase = true),
                )
            }
        }
    }

    /**
     * The refresh runs on the IO dispatcher inside a ManifestRefreshCoroutine built from force and
     * this store, whose result is returned.
     */
    suspend fun refreshInstanceUpdates(
        instances: List<LauncherInstance>?,
        force: Boolean,
    ): Result<Unit> = withContext(Dispatchers.IO, ManifestRefreshCoroutine(force, this))
}
