/*
 * Fetches the modpack manifest into the shared LauncherStateStore and recomputes modpack updates
 * against the current instances. The fetch is skipped when a cached manifest is less than five
 * minutes old.
 */
package dev.dorravo.launcher.session

import dev.dorravo.launcher.update.ModpackUpdateService
import kotlinx.coroutines.CoroutineScope

/**
 * Refreshes the modpack manifest from the backend.
 */
internal class ManifestRefreshCoroutine(
    private val force: Boolean,
    private val store: LauncherStateStore,
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> = runCatching {
        val now = System.currentTimeMillis()
        // Keep a cached manifest for five minutes unless a refresh is forced.
        if (!force && store._modpackManifest.value != null && now - store.lastCheckTime < 5 * 60_000L) {
            return@runCatching
        }
        val baseUrl = store.baseUrlProvider()
        val manifestService = ModpackUpdateService(baseUrl)
        val manifest = manifestService.fetchManifest()
        store._modpackManifest.value = manifest
        store._modpackUpdates.value =
            LauncherStateStore.calculateModpackUpdates(manifest, store.instanceRepository.currentInstances)
        // The time is only recorded after a successful fetch, so a failed call can be retried at
        // once. runCatching turns the exception into the returned Result.
        store.lastCheckTime = now
    }
}
