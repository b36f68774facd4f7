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
        if (!force && store.mutableModpackManifest.value != null && now - store.lastManifestRefresh < 5 * 60_000L) {
            return@runCatching
        }
        val baseUrl = store.baseUrlProvider()
        val manifestService = ModpackUpdateService(baseUrl)
        val manifest = manifestService.fetchManifest()
        store.mutableModpackManifest.value = manifest
        store.mutableModpackUpdates.value =
            LauncherStateStore.calculateModpackUpdates(manifest, store.instanceRepository.installed)
        store.lastManifestRefresh = now
    }
}
