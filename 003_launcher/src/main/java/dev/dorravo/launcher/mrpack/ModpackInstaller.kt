/*
 * Installs a modpack archive as a new launcher instance. installModpack reads the manifest, claims
 * a uniquely named directory under the instances folder, copies the index into it, unpacks
 * overrides, downloads the client-side files, and only then saves the instance record. If any step
 * throws, the directory is deleted unless a record with that id already exists, and the error is
 * rethrown. Status text goes to onStatus in English when language is "en" and in Russian for any
 * other value.
 */
package dev.dorravo.launcher.mrpack

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.files.SafePaths
import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.instance.InstanceRegistry
import dev.dorravo.launcher.instance.LauncherInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.createDirectories

/** Устанавливает модпак из .mrpack: скачивает файлы, распаковывает overrides, создаёт экземпляр. */
class ModpackInstaller(
    private val downloader: FileDownloader,
    private val instances: InstanceRegistry,
) {
    suspend fun installModpack(
        mrpackPath: Path,
        language: String,
        onStatus: (String) -> Unit,
    ): LauncherInstance = withContext(Dispatchers.IO) {
        // The manifest is read before any directory exists, so an unreadable archive fails here
        // and leaves nothing on disk.
        val manifest = ModpackReader.readManifest(mrpackPath)
        onStatus(if (language == "en") "Preparing “${manifest.name}”…" else "Подготовка «${manifest.name}»…")

        // Создаём директорию экземпляра
        val baseName = manifest.name.lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .ifBlank { "modpack" }
        // The name is lowercased and each run of characters outside a-z0-9 becomes one dash. For
        // example, "My Pack! 2" becomes "my-pack-2". A name made only of Cyrillic letters
        // collapses to dashes, is trimmed to empty and becomes "modpack".
        val instanceDir = newInstanceDirectory(baseName)
        // The id is the full directory name, UUID suffix included, so the record and the folder
        // always share it.
        val instanceId = instanceDir.fileName.toString()

        try {
            // 2. Копируем modrinth.index.json
            MrpackManager.extractManifest(mrpackPath, instanceDir)

            // 3. Распаковываем overrides
            ModpackOverrides.extractOverrides(mrpackPath, instanceDir)

            // 4. Скачиваем файлы модпака
            val clientFiles = manifest.files.filter { file ->
                file.env?.get("client") != "unsupported"
            }

            // The filter above keeps files with no env map, or with no "client" key. For each
            // file, first() picks the first https URL and throws if there is none, which leads to
            // the cleanup below. A fileSize of 0 or less becomes null.
            val downloadTasks = clientFiles.map { file ->
                DownloadTask(
                    id = file.path,
                    url = file.downloads.first { it.startsWith("https://") },
                    destination = SafePaths.resolveWithinOrThrow(instanceDir, file.path, "Modpack file"),
                    expectedSha1 = file.hashes["sha1"],
                    expectedSha512 = file.hashes["sha512"],
                    expectedTotalBytes = file.fileSize?.takeIf { it > 0 },
                )
            }

            onStatus(if (language == "en") "Downloading ${downloadTasks.size} files…" else "Загрузка ${downloadTasks.size} файлов…")
            // Downloads finish before saveInstance, so a failed download never leaves an instance
            // record behind.
            downloader.downloadAll(downloadTasks)

            // 5. Создаём экземпляр
            val loader = manifest.resolveLoader()
            val mcVersion = manifest.getMinecraftVersion()

            val instance = LauncherInstance(
                id = instanceId,
                name = manifest.name,
                mcVersion = mcVersion,
                loaderVersion = loader.second,
                loaderType = loader.first,
                gameDir = instanceDir.toString(),
            )
            instances.saveInstance(instance)
            instance
        } catch (failure: Throwable) {
            // saveInstance is the last step that can fail, so a missing record means the directory
            // is a partial install and is removed.
            if (instances.findInstance(instanceId) == null) {
                instanceDir.toFile().deleteRecursively()
            }
            throw failure
        }
    }

    /**
     * The method first ensures the instances folder exists. It then tries random UUID suffixes
     * until one can be created.
     */
    private fun newInstanceDirectory(baseName: String): Path {
        LauncherPaths.instancesDir.createDirectories()
        while (true) {
            val candidate = LauncherPaths.instancesDir.resolve("$baseName-${UUID.randomUUID()}")
            try {
                // Files.createDirectory throws FileAlreadyExistsException when the path exists, so
                // claiming a name is atomic. Other I/O errors are not caught and propagate.
                return Files.createDirectory(candidate)
            } catch (e: FileAlreadyExistsException) {
                // Имя уже занято — пробуем другой UUID
            }
        }
    }
}
