/*
 * Resolves a project version for an instance's game version and loader, installs it with its
 * dependency tree into the game directory, and splits the results into one primary result and the
 * rest. It fails if no version resolves or if nothing was installed.
 */
package dev.dorravo.launcher.modrinth

import dev.dorravo.launcher.instance.ContentType2
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.mrpack.MrpackManager
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/**
 * Installs the requested version together with its dependency tree and splits
 * the results into the primary install and its dependencies.
 */
internal class InstallBatchBuilder(
    private val instance: LauncherInstance,
    private val installer: ModrinthInstaller,
    private val projectId: String,
    private val versionId: String?,
    private val contentType: ContentType2,
) : suspend (CoroutineScope) -> ModrinthInstallBatch {

    override suspend fun invoke(scope: CoroutineScope): ModrinthInstallBatch {
        val path = Path.of(instance.gameDir)
        MrpackManager.removeMissingFiles(path)

        val mcVersion = instance.mcVersion
        val loaderId = instance.resolvedLoaderType().modrinthLoaderId()
        val detail = installer.resolveVersion(projectId, versionId, mcVersion, loaderId)
        // A null version fails here with an IllegalStateException.
        check(detail != null) { "Версия не найдена" }
        val installed = InstalledModIds.installedProjectIds(path).toMutableSet()
        val all = mutableListOf<ModrinthInstallResult>()
        installer.installTree(path, mcVersion, loaderId, detail, contentType, true, installed, all)
        // The last result for the requested project becomes primary; if none matches, the last
        // result of any project is used instead.
        val mainResult = all.lastOrNull { it.projectId == projectId } ?: all.lastOrNull()
            ?: error("Установка не выполнена")
        return ModrinthInstallBatch(
            primary = mainResult,
            dependencies = all.filter { r -> r.versionId != mainResult.versionId || r.projectId != mainResult.projectId },
        )
    }
}
