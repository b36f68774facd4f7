/*
 * Wraps a modpack update check for one instance as a callable task that passes the game directory,
 * the Minecraft version, the resolved loader type, the content summary and the cache's Modrinth
 * client to ModpackUpdateChecker and returns the summary it produces.
 */
package dev.dorravo.launcher.session

import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.instance.InstanceContentSummary
import dev.dorravo.launcher.instance.ModpackUpdateChecker
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/**
 * Bound to one instance and its summary, so each invoke call repeats the check with these same
 * inputs.
 */
internal class ModpackUpdateCheckTask(private val gameDir: Path, private val instance: LauncherInstance, private val summary: InstanceContentSummary, private val cache: ContentScanCache) {
	suspend operator fun invoke(scope: CoroutineScope): InstanceContentSummary = ModpackUpdateChecker.checkUpdates(gameDir, instance.mcVersion, instance.resolvedLoaderType(), summary, cache.modrinthClient)
}
