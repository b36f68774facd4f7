/*
 * Runs the resource pack install as a suspend function of a CoroutineScope, so it can be passed to
 * coroutineScope. Any failure from ResourcePackInstaller is logged as a warning and swallowed, so
 * the launch goes on.
 */
package dev.dorravo.launcher.session

import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.launch.ResourcePackInstaller
import dev.dorravo.launcher.logging.FileLogger
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path

internal class ResourcePackPrefetcher(
    private val gameDir: Path,
    private val config: LauncherConfig
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            ResourcePackInstaller.ensureInstalled(gameDir, config.websiteUrl)
        }.onFailure {
            FileLogger.warn("Resource pack prefetch failed; server fallback remains available", it)
        }
    }
}
