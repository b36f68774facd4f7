package dev.dorravo.launcher.session

import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.instance.InstanceContentSummary
import dev.dorravo.launcher.instance.ModpackUpdateChecker
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

internal class ResolveLambda(private val path: Path, private val instance: LauncherInstance, private val state: InstanceContentSummary, private val cache: ContentScanCache) {
	suspend operator fun invoke(scope: CoroutineScope): InstanceContentSummary = ModpackUpdateChecker.checkUpdates(path, instance.mcVersion, instance.resolvedLoaderType(), state, cache.modrinthClient)
}
