/*
 * Downloads Modrinth versions and their required dependencies into an instance directory and
 * records each placed file as a ModrinthInstallResult. The public entry points switch to the IO
 * dispatcher and hand off to builder and collector objects, which call back into installTree,
 * resolveVersion and resolveDependency. installTree recurses depth-first through required
 * dependencies. Across that recursion it shares one set of visited project ids and one results
 * list, so each project is downloaded at most once per set. Projects seen again are recorded from
 * the instance's mrpack manifest instead of being fetched again.
 */
package dev.dorravo.launcher.modrinth

import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.files.SafePaths
import dev.dorravo.launcher.instance.ContentType
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.mrpack.MrpackManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Path
import java.nio.file.Paths

class ModrinthInstaller(
    private val downloader: FileDownloader,
    private val modrinthApi: ModrinthApi,
) {
    suspend fun installToInstance(
        instance: LauncherInstance,
        projectId: String,
        versionId: String?,
        type: ContentType,
    ): ModrinthInstallBatch =
        withContext(Dispatchers.IO, InstallBatchBuilder(instance, this, projectId, versionId, type))

    suspend fun installDependencies(
        path: Path,
        mcVersion: String?,
        loaderId: String?,
        version: ModrinthVersionDetail,
    ): List<ModrinthInstallResult> =
        withContext(Dispatchers.IO, DependencyCollector(path, version, this, mcVersion, loaderId))

    internal suspend fun installTree(
        path: Path,
        mcVersion: String?,
        loaderId: String?,
        version: ModrinthVersionDetail,
        type: ContentType,
        useTypeFolder: Boolean,
        installedIds: MutableSet<String>,
        resolved: MutableList<ModrinthInstallResult>,
    ) {
        // A repeated project, such as a dependency shared by two mods, is not downloaded again.
        // Only its manifest entry, if one is found, goes into resolved.
        if (version.projectId in installedIds) {
            addFromManifest(path, version, resolved)
            return
        }
        // The id is marked before recursing, which ends cycles: in A -> B -> A, the second visit
        // to A returns at the check above.
        installedIds.add(version.projectId)
        for (dep in version.dependencies) {
            // Only required dependencies that have a project id, are not yet visited and resolve
            // to a version are followed. Others are skipped without error.
            if (!InstalledModIds.isRequiredDependency(dep)) continue
            val depProjectId = dep.projectId ?: continue
            if (depProjectId in installedIds) continue
            val depVersion = resolveDependency(dep, mcVersion, loaderId) ?: continue
            // Dependencies always land in "mods" because useTypeFolder is false, even when the
            // root is, for example, a shader pack.
            installTree(path, mcVersion, loaderId, depVersion, type, useTypeFolder = false, installedIds, resolved)
        }
        // If recursion already produced a result for this project, for example through a cycle,
        // the manifest path is used instead of a second download.
        if (resolved.any { it.projectId == version.projectId }) {
            addFromManifest(path, version, resolved)
            return
        }
        val folder = if (useTypeFolder) {
            when (type) {
                ContentType.MODS -> "mods"
                ContentType.SHADERS -> "shaderpacks"
                ContentType.RESOURCEPACKS -> "resourcepacks"
                ContentType.DATAPACKS -> "datapacks"
                ContentType.OTHER -> "mods"
            }
        } else "mods"

        // The primary file is preferred, with the first file as fallback. A version with no files
        // throws IllegalStateException.
        val file = version.files.firstOrNull { it.primary } ?: version.files.firstOrNull()
            ?: error("У версии ${version.versionNumber ?: version.id} нет файлов")
        // A file name rejected by sanitizeFileName aborts the install instead of writing under an
        // altered name.
        val safeName = SafePaths.sanitizeFileName(file.filename)
            ?: error("Недопустимое имя файла от Modrinth: «${file.filename}»")
        // The relative path "folder/name" is resolved under the instance path by SafePaths before
        // any directory is created.
        val output = SafePaths.resolveWithinOrThrow(path, "$folder/$safeName", "Установка Modrinth")
        output.parent.toFile().mkdirs()
        // Missing hash keys in the file's map pass null for that algorithm.
        downloader.downloadFile(
            DownloadTask(
                id = output.toString().replace('\\', '/'),
                url = file.url,
                destination = output,
                expectedSha1 = file.hashes["sha1"],
                expectedSha512 = file.hashes["sha512"],
                expectedSha256 = file.hashes["sha256"],
            )
        )
        // A result is recorded only after downloadFile returns. Its relativePath looks like
        // "mods/example.jar", with forward slashes on every OS.
        resolved.add(
            ModrinthInstallResult(
                projectId = version.projectId,
                versionId = version.id,
                relativePath = path.relativize(output).toString().replace('\\', '/'),
                detail = version,
                file = file,
            )
        )
    }

    /**
     * An explicit versionId is looked up in the project's full version list and yields null if
     * absent. Without one, the loader-specific lookup is used when loaderId is set, otherwise the
     * first match for mcVersion.
     */
    internal suspend fun resolveVersion(
        projectId: String,
        versionId: String?,
        mcVersion: String?,
        loaderId: String?,
    ): ModrinthVersionDetail? {
        if (versionId != null) {
            return modrinthApi.getProjectVersions(projectId).firstOrNull { it.id == versionId }
        }
        if (loaderId != null) {
            return modrinthApi.getVersionDetail(projectId, mcVersion, loaderId)
        }
        return modrinthApi.getVersionDetails(projectId, mcVersion, null).firstOrNull()
    }

    /**
     * Uses the same lookup order as resolveVersion, taking ids from the dependency. A dependency
     * with no project id yields null.
     */
    internal suspend fun resolveDependency(
        dep: ModrinthVersionDependency,
        mcVersion: String?,
        loaderId: String?,
    ): ModrinthVersionDetail? {
        val versionId = dep.versionId
        val projectId = dep.projectId ?: return null
        if (versionId != null) {
            return modrinthApi.getProjectVersions(projectId).firstOrNull { it.id == versionId }
        }
        return if (loaderId != null) {
            modrinthApi.getVersionDetail(projectId, mcVersion, loaderId)
        } else {
            modrinthApi.getVersionDetails(projectId, mcVersion, null).firstOrNull()
        }
    }

    // Records an already installed project from the instance's mrpack manifest, if its file is present.
    private fun addFromManifest(
        path: Path,
        version: ModrinthVersionDetail,
        resolved: MutableList<ModrinthInstallResult>,
    ) {
        // With no readable manifest, nothing is recorded.
        val manifest = MrpackManager.readManifest(path) ?: return
        val entry =
            manifest.files.firstOrNull { file ->
                val projectId = file.downloads
                    .firstNotNullOfOrNull { MrpackManager.extractProjectId(it) }
                // A manifest entry matches when any of its download URLs yields this project id
                // and its file exists on disk.
                projectId == version.projectId && path.resolve(file.path).toFile().exists()
            } ?: return
        // The first download URL becomes the recorded file URL, and the entry's last path segment
        // becomes the file name.
        val url = entry.downloads.firstOrNull() ?: return
        val filename = Paths.get(entry.path).fileName.toString()
        resolved.add(
            ModrinthInstallResult(
                projectId = version.projectId,
                versionId = version.id,
                relativePath = MrpackManager.normalizePath(entry.path),
                detail = version,
                file =
                ModrinthVersionFile(
                    url = url,
                    filename = filename,
                    hashes = entry.hashes,
                    primary = true,
                ),
            )
        )
    }
}
