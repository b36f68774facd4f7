/*
 * Downloads Modrinth mod files into a profile. installMod fetches the newest compatible version
 * for a dependency link into mods. updateMod swaps an existing entry for a chosen or newest
 * version, deletes the old file and its same-named siblings, then records the change via
 * MrpackReader. Both take the version's primary file, confine its name to the target folder, and
 * download it on the IO dispatcher with the listed hashes.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.Downloader
import dev.dorravo.launcher.modrinth.ModrinthApi
import dev.dorravo.launcher.modrinth.ModrinthVersionDetail
import dev.dorravo.launcher.modrinth.ModrinthVersionFile
import dev.dorravo.launcher.mrpack.MrpackReader
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ModrinthModInstaller(
    private val downloader: Downloader,
    private val modrinthApi: ModrinthApi
) {
    suspend fun installMod(
        profilePath: Path,
        mcVersion: String,
        loader: String,
        link: ModDependencyLink
    ) = withContext(Dispatchers.IO) {
        // Links rejected by ModDependencyFilter.needsDownload throw IllegalArgumentException
        // before any network call.
        require(ModDependencyFilter.needsDownload(link)) {
            "Зависимость «${link.label}» нельзя установить автоматически"
        }
        val projectId = link.projectId
            ?: error("Нет projectId для «${link.label}»")
        val version = modrinthApi.findLatestVersion(projectId, mcVersion, loader)
            ?: error("Не найдена версия «${link.label}» для MC $mcVersion")
        val primary = pickPrimaryFile(version)
        val target = resolveInside(profilePath.resolve("mods"), primary.filename)
        target.parent.toFile().mkdirs()
        downloadFile(target, primary)
    }

    suspend fun updateMod(
        profilePath: Path,
        mcVersion: String,
        loader: String,
        entry: InstanceContentEntry,
        targetVersionId: String?
    ): ContentOverride = withContext(Dispatchers.IO) {
        val projectId = entry.modrinth?.projectId
            ?: error("Нет данных Modrinth для обновления «${entry.name}»")
        // An explicit version id is fetched directly, ignoring mcVersion and loader. With null,
        // the newest version for this game version and loader is looked up.
        val version = if (targetVersionId != null) {
            modrinthApi.getVersions(listOf(targetVersionId)).firstOrNull()
        } else {
            modrinthApi.findLatestVersion(projectId, mcVersion, loader)
        } ?: error("Не найдена новая версия для «${entry.name}»")

        val primary = pickPrimaryFile(version)
        // The index path wins when present. Otherwise backslashes in relativePath become slashes,
        // so Windows-style paths resolve.
        val currentPath = entry.indexRelativePath?.let { profilePath.resolve(it) }
            ?: profilePath.resolve(entry.relativePath.replace('\\', '/'))
        // The new file lands beside the current one. Only a path without a parent falls back to
        // the mods folder.
        val targetPath = currentPath.parent?.let { resolveInside(it, primary.filename) }
            ?: resolveInside(profilePath.resolve("mods"), primary.filename)

        targetPath.parent.toFile().mkdirs()
        downloadFile(targetPath, primary)

        // Deleting only when the paths differ keeps a same-named download from being removed right
        // after it is written.
        if (currentPath.normalize() != targetPath.normalize()) Files.deleteIfExists(currentPath)
        val currentFileName = currentPath.fileName.toString()
        // Siblings whose names match the old name after stripDisabledSuffix, ignoring case, are
        // deleted. The new target itself is never deleted.
        val baseName = ModFileToggler.stripDisabledSuffix(currentFileName)
        // Also remove other files in the folder that share the old file's base name
        currentPath.parent?.toFile()?.listFiles()
            ?.filter { ModFileToggler.stripDisabledSuffix(it.name).equals(baseName, ignoreCase = true) }
            ?.filter { it.toPath().normalize() != targetPath.normalize() }
            ?.forEach { Files.deleteIfExists(it.toPath()) }

        val newRelative = profilePath.relativize(targetPath).toString().replace('\\', '/')
        MrpackReader.recordModUpdate(
            profilePath = profilePath,
            projectId = projectId,
            oldPaths = listOfNotNull(entry.relativePath, entry.indexRelativePath, entry.relativePath),
            newPath = newRelative,
            file = primary
        )
        // Pairs the project and chosen version id with the entry's original relative path and its
        // new one.
        ContentOverride(projectId, version.id, entry.relativePath, newRelative)
    }

    private fun resolveInside(dir: Path, fileName: String): Path {
        val base = dir.normalize()
        val resolved = dir.resolve(fileName)
        val normalized = resolved.normalize()
        // For example, with dir mods, "../x.jar" normalizes outside mods and "." normalizes to
        // mods itself, so both throw.
        require(normalized.startsWith(base) && normalized != base) {
            "Недопустимое имя файла «$fileName»"
        }
        return resolved
    }

    private fun pickPrimaryFile(version: ModrinthVersionDetail): ModrinthVersionFile {
        // Prefers the file flagged primary, else the first listed. A version with no files throws.
        return version.files.firstOrNull { it.primary }
            ?: version.files.firstOrNull()
            ?: error("У версии ${version.versionNumber ?: version.id} нет файлов")
    }

    private suspend fun downloadFile(targetPath: Path, file: ModrinthVersionFile) {
        downloader.downloadWithRetry(
            DownloadTask(
                relativePath = targetPath.toString().replace('\\', '/'),
                url = file.url,
                destination = targetPath,
                sha1 = file.hashes["sha1"],
                sha512 = file.hashes["sha512"],
                sha256 = file.hashes["sha256"]
            )
        )
    }
}
