/*
 * Prepares a Modrinth project version for an instance's game directory and returns the installed
 * root plus its dependencies as an InstallPlan. It first removes mrpack manifest entries whose
 * files are missing, then fetches the version matching the instance's Minecraft version and
 * loader. The installer receives the names of files already installed and fills a list of
 * installed versions, from which the root and dependencies are split.
 */
package dev.dorravo.launcher.modrinth

import dev.dorravo.launcher.instance.ContentCategory
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.mrpack.MrpackReader
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path

class InstallModpackTask(
    private val instance: LauncherInstance,
    private val installer: ModrinthInstaller,
    private val projectId: String,
    private val versionId: String,
    private val contentCategory: ContentCategory,
) : suspend CoroutineScope.() -> InstallPlan {
    override suspend fun invoke(scope: CoroutineScope): InstallPlan {
        val gameDir = Path.of(instance.gameDir)
        val manifest = MrpackReader.read(gameDir)
        if (manifest != null) {
            // Drop manifest entries whose files no longer exist on disk
            val nextFiles = manifest.files.filter { gameDir.resolve(it.path).toFile().exists() }
            // Rewrite the manifest only when at least one entry was dropped.
            if (nextFiles.size != manifest.files.size) {
                MrpackReader.write(gameDir, manifest.copy(files = nextFiles))
            }
        }

        val mcVersion = instance.mcVersion
        val loaderType = instance.resolvedLoaderType().modrinthLoaderId()
        val version = installer.fetchVersion(projectId, versionId, mcVersion, loaderType)
            ?: throw IllegalStateException("Версия не найдена")

        // A mutable copy is handed to installFiles.
        val installedFiles = ModrinthPackUtils.listInstalledFiles(gameDir).toMutableSet()
        val installed = mutableListOf<InstalledVersion>()
        installer.installFiles(
            gameDir = gameDir,
            mcVersion = mcVersion,
            loaderType = loaderType,
            version = version,
            contentCategory = contentCategory,
            designatedRoot = true,
            installedFiles = installedFiles,
            outInstalled = installed,
        )

        // Prefer the last entry for this project, else the last entry of any project; an empty
        // list throws.
        val root = installed.lastOrNull { it.projectId == projectId } ?: installed.lastOrNull()
            ?: throw IllegalStateException("Установка не выполнена")
        // An entry counts as a dependency unless both its project and version ids match the root.
        val deps = installed.filter { it.versionId != root.versionId || it.projectId != root.projectId }
        return InstallPlan(root, deps)
    }
}
