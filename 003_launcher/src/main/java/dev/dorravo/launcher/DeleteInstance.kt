/*
 * Refuses the "default" id and any instance whose game process is running, and returns silently if
 * the id is unknown. It drops the record and cached scan, recomputes modpack updates and clears
 * lastInstanceId before deleting files.
 */
package dev.dorravo.launcher

import java.nio.file.Paths
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineScope

internal class DeleteInstance(
  private val id: String,
  private val service: LauncherService,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    check(id != "default") { "Cannot delete the default instance" }
    // A game process that exists but is not running does not block deletion.
    check(
      service.gameProcess.value?.takeIf { it.running }?.instanceId != id,
    ) { "Cannot delete instance while the game is running" }
    val instance = service.instanceManager.findInstance(id) ?: return
    service.instanceManager.removeInstance(id)
    service.invalidateContentScanCache(id)
    service.catalog.recomputeModpackUpdates()
    val current = service._config.value
    if (current.lastInstanceId == id) {
      service.saveConfig(current.copy(lastInstanceId = null))
    }
    // Files are removed only after the record and config no longer refer to the instance.
    Paths.get(instance.gameDir).toFile().deleteRecursively()
  }
}
