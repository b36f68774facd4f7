/*
 * Installs the required dependencies of one resolved version into an instance directory, skipping
 * projects already recorded there, and returns the collected install results. One set of installed
 * project ids and one result list are shared across every dependency's tree install.
 */
package dev.dorravo.launcher.modrinth

import dev.dorravo.launcher.instance.ContentType2
import dev.dorravo.launcher.mrpack.MrpackManager
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/**
 * Installs the required dependencies of a version that are not yet present in the instance.
 */
internal class DependencyCollector(
    private val instanceDir: Path,
    private val detail: ModrinthVersionDetail,
    private val installer: ModrinthInstaller,
    private val mcVersion: String?,
    private val loaderId: String?,
) : suspend (CoroutineScope) -> List<ModrinthInstallResult> {

    override suspend fun invoke(scope: CoroutineScope): List<ModrinthInstallResult> {
        MrpackManager.removeMissingFiles(instanceDir)
        val installed = InstalledModIds.installedProjectIds(instanceDir).toMutableSet()
        // Adding the version's own project means a dependency that points back at it is skipped.
        installed.add(detail.projectId)
        val out = mutableListOf<ModrinthInstallResult>()
        for (dep in detail.dependencies) {
            if (!InstalledModIds.isRequiredDependency(dep)) continue
            val depId = dep.projectId ?: continue
            if (depId in installed) continue
            // A dependency with no project id, or with no version resolved for this game version
            // and loader, is skipped without being reported.
            val depVersion = installer.resolveDependency(dep, mcVersion, loaderId) ?: continue
            installer.installTree(
                instanceDir,
                mcVersion,
                loaderId,
                depVersion,
                ContentType2.MODS,
                useTypeFolder = false,
                installedIds = installed,
                resolved = out,
            )
        }
        return out
    }
}
