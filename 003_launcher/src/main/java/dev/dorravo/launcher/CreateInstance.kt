/*
 * Checks the name and loader choice, creates the instance folder with its content subfolders,
 * saves the record and returns it right away. Runtime preparation then runs in a coroutine on the
 * service scope without being awaited. The status message changes once on save and again only if
 * preparation succeeds.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.loader.LoaderType
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.storage.ExceptionUtils
import kotlin.io.path.createDirectories
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CreateInstance(
  private val name: String,
  private val loaderType: LoaderType,
  private val loaderVersion: String?,
  private val minecraftVersion: String,
  private val service: LauncherService,
) : suspend () -> LauncherInstance {
  override suspend operator fun invoke(): LauncherInstance {
    val cleanName = name.trim()
    require(cleanName.isNotEmpty()) { "Name must not be empty" }
    // Non-vanilla loaders need a non-blank loaderVersion; for VANILLA any value passes and is
    // stored as null below.
    require(loaderType == LoaderType.VANILLA || !loaderVersion.isNullOrBlank()) { "Loader version required" }
    // Id is a lowercase slug of the name plus the last five base-36 digits of the current time
    val slug = cleanName.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "instance" }
    val id = "$slug-${System.currentTimeMillis().toString(36).takeLast(5)}"
    val gameDir = LauncherPaths.instancesDir.resolve(id)
    gameDir.createDirectories()
    listOf("mods", "shaderpacks", "resourcepacks", "datapacks").forEach { dir ->
      gameDir.resolve(dir).createDirectories()
    }
    val instance = LauncherInstance(
      id = id,
      name = cleanName,
      mcVersion = minecraftVersion,
      loaderVersion = if (loaderType == LoaderType.VANILLA) null else loaderVersion,
      loaderType = loaderType,
      gameDir = gameDir.toString(),
    )
    service.instanceManager.saveInstance(instance)
    service._statusMessage.value = "«$cleanName» создан"
    // Launched with launch, so the caller gets the instance before its runtime is ready.
    service.serviceScope.launch(Dispatchers.IO) {
      service.beginBackgroundActivity()
      try {
        service.prepareInstanceRuntime(
          instance,
          "Подготовка «$cleanName»",
        )
        service._statusMessage.value = "«$cleanName» готов к запуску"
      } catch (error: Exception) {
        // Cancellation is not logged; other failures are logged and leave the status at the
        // "created" message.
        if (!ExceptionUtils.isCancellation(error)) {
          FileLogger.error("Runtime setup for «$cleanName»", error)
        }
      } finally {
        // In finally so every beginBackgroundActivity is matched, even on failure or cancellation.
        service.endBackgroundActivity()
      }
    }
    return instance
  }
}
