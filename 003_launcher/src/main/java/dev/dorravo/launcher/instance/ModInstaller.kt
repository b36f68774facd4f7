/*
 * Installs and updates Modrinth mods inside an instance folder, and removes modpack content from
 * it. installDependency and updateMod follow the same path: resolve a Modrinth version detail,
 * pick its primary file, download it with hash checks into the instance, record it through
 * MrpackManager, then pass the same detail to ModrinthInstaller and record each dependency it
 * returns. The companion object holds the stateless helpers and installModpack, which deletes an
 * entry's files and drops them from the index. The suspending entry points run on the IO
 * dispatcher because they touch both disk and network.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.modrinth.ModrinthApi
import dev.dorravo.launcher.modrinth.ModrinthInstallResult
import dev.dorravo.launcher.modrinth.ModrinthInstaller
import dev.dorravo.launcher.modrinth.ModrinthVersionDetail
import dev.dorravo.launcher.modrinth.ModrinthVersionFile
import dev.dorravo.launcher.mrpack.MrpackManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path

class ModInstaller(
    private val downloader: FileDownloader,
    private val modrinthApi: ModrinthApi
) {

    suspend fun installDependency(
        path: Path,
        gameVersion: String,
        loader: String,
        link: ModDependencyLink
    ) = withContext(Dispatchers.IO) {
        // Fails with IllegalArgumentException before any network call when the filter rejects the
        // link.
        require(DependencyFilter.isDownloadable(link)) {
            "Зависимость «${link.label}» нельзя установить автоматически"
        }
        val projectId = link.projectId ?: error("Нет projectId для «${link.label}»")
        val detail = modrinthApi.getVersionDetail(projectId, gameVersion, loader)
            ?: error("Не найдена версия «${link.label}» для MC $gameVersion")
        val mainFile = getPrimaryFile(detail)
        val modsDir = path.resolve("mods")
        val target = modsDir.resolve(mainFile.filename)
        target.parent.toFile().mkdirs()
        downloadVersionFile(target, mainFile)
        // Separators are turned into forward slashes so recorded paths look the same on every
        // platform.
        val relativePath = path.relativize(target).toString().replace('\\', '/')
        MrpackManager.addModrinthFile(path, "", gameVersion, relativePath, mainFile)
        val deps = ModrinthInstaller(downloader, modrinthApi).installDependencies(
            path,
            gameVersion,
            loader,
            detail
        )
        writeDependencyEntries(path, gameVersion, deps)
    }

    suspend fun updateMod(
        path: Path,
        gameVersion: String,
        loader: String,
        entry: InstanceContentEntry,
        hash: String?
    ): ContentFileMutation = withContext(Dispatchers.IO) {
        val projectId = entry.modrinth?.projectId
            ?: error("Нет данных Modrinth для обновления «${entry.name}»")
        // With a hash, the first version matching that hash is used and gameVersion and loader
        // play no part in the lookup; projectId still comes from the entry.
        val detail = (if (hash != null) {
            modrinthApi.getVersionDetailsByHashes(listOf(hash)).firstOrNull()
        } else {
            modrinthApi.getVersionDetail(projectId, gameVersion, loader)
        }) ?: error("Не найдена новая версия для «${entry.name}»")
        val mainFile = getPrimaryFile(detail)
        // The index path wins over the entry's own relative path when both are present.
        val oldDiskPath = entry.indexRelativePath
            ?.let { path.resolve(it) }
            ?: path.resolve(entry.relativePath.replace('\\', '/'))
        // The new file goes into the old file's folder, e.g. old mods/foo-1.0.jar and new filename
        // foo-1.1.jar give mods/foo-1.1.jar; mods is only the fallback when there is no parent.
        val targetPath = oldDiskPath.parent?.resolve(mainFile.filename) ?: path.resolve("mods").resolve(mainFile.filename)
        val oldRelativePath = entry.relativePath
        targetPath.parent.toFile().mkdirs()
        // Downloading before deleting means a download that throws leaves the old file on disk.
        downloadVersionFile(targetPath, mainFile)
        // When the filename is unchanged the download already overwrote the file in place, so
        // nothing is deleted.
        if (oldDiskPath != targetPath) {
            // Remove the old file together with its name variants, sparing the new target
            Files.deleteIfExists(oldDiskPath)
            oldDiskPath.parent
                ?.let { parent ->
                    DisabledFiles.nameVariants(oldDiskPath.fileName.toString()).filter { variant ->
                        parent.resolve(variant) != targetPath
                    }
                }
                .orEmpty()
                .forEach { variant -> Files.deleteIfExists(oldDiskPath.parent.resolve(variant)) }
        }
        val relativePath = path.relativize(targetPath).toString().replace('\\', '/')
        // Every path the entry was previously known by is passed, along with the new relative path
        // and file.
        MrpackManager.addModrinthFileDefaults(
            path,
            projectId,
            listOfNotNull(oldRelativePath, entry.indexRelativePath, entry.relativePath),
            relativePath,
            mainFile
        )
        val deps = ModrinthInstaller(downloader, modrinthApi).installDependencies(
            path,
            gameVersion,
            loader,
            detail
        )
        writeDependencyEntries(path, gameVersion, deps)
        // Reports project, new version id, and old and new relative paths to the caller.
        ContentFileMutation(projectId, detail.id, oldRelativePath, relativePath)
    }

    /**
     * Hashes absent from the map become null expectations.
     */
    private suspend fun downloadVersionFile(targetPath: Path, file: ModrinthVersionFile) {
        downloader.downloadFile(
            DownloadTask(
                id = targetPath.toString().replace('\\', '/'),
                url = file.url,
                destination = targetPath,
                expectedSha1 = file.hashes["sha1"],
                expectedSha512 = file.hashes["sha512"],
                expectedSha256 = file.hashes["sha256"]
            )
        )
    }

    companion object {
        /**
         * Prefers the file flagged primary, then the first file, and fails only when the version
         * has no files.
         */
        private fun getPrimaryFile(detail: ModrinthVersionDetail): ModrinthVersionFile =
            detail.files.find { it.primary }
                ?: detail.files.firstOrNull()
                ?: error("У версии ${detail.versionNumber ?: detail.id} нет файлов")

        private fun writeDependencyEntries(
            path: Path,
            gameVersion: String,
            deps: List<ModrinthInstallResult>
        ) {
            // Each dependency is recorded one by one, in the order returned, with no
            // de-duplication here.
            deps.forEach { dep ->
                MrpackManager.addModrinthFile(
                    path,
                    "",
                    gameVersion,
                    dep.relativePath,
                    dep.file
                )
            }
        }

        @JvmStatic
        suspend fun installModpack(
            path: Path,
            entry: InstanceContentEntry
        ) = withContext(Dispatchers.IO) {
            val root = path.toAbsolutePath().normalize()
            val target = root.resolve(entry.relativePath.replace('\\', '/')).normalize()
            // A relative path such as ../other normalizes outside the root and is rejected before
            // anything is deleted.
            require(target.startsWith(root)) { "Путь содержимого выходит за пределы сборки" }
            DisabledFiles.deleteRecursively(target)
            // Both the entry path and its index path are removed from the index.
            MrpackManager.removeFiles(
                root,
                listOfNotNull(entry.relativePath, entry.indexRelativePath)
            )
        }
    }
}
