/*
 * Brings a registered instance up to a new pack version. It extracts overrides, deletes files that
 * the previously installed manifest listed but the new one does not, and hands every remaining
 * client file to the downloader. It then saves the instance with the pack's game and loader
 * versions. All work runs on the IO dispatcher, and progress is reported through onStatus.
 */
package dev.dorravo.launcher.mrpack

import dev.dorravo.launcher.download.AssetDownloader
import dev.dorravo.launcher.download.DownloadRequest
import dev.dorravo.launcher.files.paths.resolveInside
import dev.dorravo.launcher.instance.InstanceRepository
import dev.dorravo.launcher.instance.LauncherInstance

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MrpackUpdater(
  private val downloader: AssetDownloader,
  private val instances: InstanceRepository,
) {
  suspend fun update(
    mrpackPath: Path,
    instanceDir: Path,
    onStatus: (String) -> Unit,
  ): LauncherInstance =
    withContext(Dispatchers.IO) {
      val manifest = MrpackReader.readManifest(mrpackPath)
      // This is null when no manifest was installed or it cannot be parsed, and in that case
      // nothing is deleted.
      val oldManifest = MrpackUtils.readInstalledManifest(instanceDir)
      onStatus("Обновление «${manifest.name}»…")
      MrpackUtils.prepareTarget(mrpackPath, instanceDir)
      MrpackOverridesExtractor.extractOverrides(mrpackPath, instanceDir)

      // Files marked unsupported on the client are ignored
      val newFiles = manifest.files.filter { it.env?.get("client") != "unsupported" }.associateBy { MrpackUtils.normalizePath(it.path) }

      if (oldManifest != null) {
        val oldFiles = oldManifest.files.filter { it.env?.get("client") != "unsupported" }.associateBy { MrpackUtils.normalizePath(it.path) }
        // Delete files that the previous version shipped but the new one no longer does
        val toRemoveOld = oldFiles.keys - newFiles.keys
        // Removal compares normalized paths, so a file listed as mods\a.jar before and mods/a.jar
        // now is kept rather than deleted.
        for (oldFileStr in toRemoveOld) {
          val safeTarget = resolveInside(instanceDir, oldFileStr) ?: continue
          if (Files.exists(safeTarget)) {
            Files.deleteIfExists(safeTarget)
          }
        }
      }

      // Files that have no download URL, or whose path escapes the instance directory, are dropped
      // silently instead of failing the update.
      val downloadRequests =
        newFiles.values.mapNotNull { file ->
          val normalizedPath = MrpackUtils.normalizePath(file.path)
          val targetFile = resolveInside(instanceDir, normalizedPath) ?: return@mapNotNull null
          DownloadRequest(
            name = normalizedPath,
            url = file.downloads.firstOrNull() ?: return@mapNotNull null,
            destination = targetFile,
            sha1 = file.hashes["sha1"],
            sha512 = file.hashes["sha512"],
          )
        }

      if (downloadRequests.isNotEmpty()) {
        onStatus("Проверка и загрузка файлов сборки…")
        downloader.downloadAll(downloadRequests)
      } else {
        onStatus("Файлы актуальны")
      }

      // The instance is matched by its exact gameDir string, so the folder must be registered
      // under the same spelling. Otherwise this throws after files have already been written.
      val instance =
        instances.all().firstOrNull { it.gameDir == instanceDir.toString() }
          ?: error("Instance directory not registered")
      val (loaderType, loaderVersion) = getLoader(manifest)
      val updated =
        instance.copy(
          minecraftVersion = getMinecraftVersion(manifest),
          loaderVersion = loaderVersion,
          loader = loaderType,
        )
      instances.save(updated)
      updated
    }
}
