package dev.dorravo.launcher.session

import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.launch.PackType
import dev.dorravo.launcher.launch.VoicePackUpdater
import dev.dorravo.launcher.logging.FileLogger

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Starts background prefetches of the resource pack, the voice pack and the music pack
 * and returns the job of the music pack prefetch.
 */
internal class PrefetchLauncher(
    private val gameDir: Path,
    private val config: LauncherConfig
) : suspend (CoroutineScope) -> Job {

    /**
     * Only the music job is returned. The resource and voice prefetches run unobserved and end
     * only when they finish or the scope is cancelled.
     */
    override suspend fun invoke(scope: CoroutineScope): Job {
        // Prefetch resource pack in background
        scope.launch(block = ResourcePackPrefetcher(gameDir, config))
        // Prefetch voice pack in background
        scope.launch(block = VoicePackPrefetcher(gameDir, config))
        // Prefetch music pack in background; if the prefetch fails,
        // the client mod will retry.
        return scope.launch {
            // Catching Throwable keeps a failed music sync from failing the shared scope. A
            // cancellation thrown here is logged as a warning too.
            try {
                VoicePackUpdater.syncVoicePack(gameDir, config.websiteUrl, PackType.MUSIC)
            } catch (t: Throwable) {
                FileLogger.warn("Music pack prefetch failed; client mod will retry", t)
            }
        }
    }
}
