/*
 * Syncs voice packs from the configured website URL as a suspend function of a CoroutineScope.
 * Errors from VoicePackUpdater are logged as a warning and not rethrown, so the caller continues.
 */
package dev.dorravo.launcher.session

import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.launch.VoicePackUpdater
import dev.dorravo.launcher.logging.FileLogger
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path

internal class VoicePackPrefetcher(
    private val gameDir: Path,
    private val config: LauncherConfig
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            VoicePackUpdater.syncVoices(gameDir, config.websiteUrl)
        }.onFailure {
            FileLogger.warn("Voice pack prefetch failed; client mod will retry", it)
        }
    }
}
