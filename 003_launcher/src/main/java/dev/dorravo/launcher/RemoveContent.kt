/*
 * Removes one content entry through service.content.resolveModpack and returns the updated
 * summary, setting a progress status before the call and a done status after it.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.instance.InstanceContentEntry
import dev.dorravo.launcher.instance.InstanceContentSummary
import dev.dorravo.launcher.instance.LauncherInstance

internal class RemoveContent(
  private val entry: InstanceContentEntry,
  private val service: LauncherService,
  private val instance: LauncherInstance,
) : suspend () -> InstanceContentSummary {
  override suspend operator fun invoke(): InstanceContentSummary {
    // Prefers the Modrinth title, then the Fabric mod name, then a display name built from
    // entry.name.
    val label = entry.modrinth?.title ?: entry.fabricModName ?: service.displayContentName(entry.name)
    service._statusMessage.value = "Удаление $label…"
    val updated = service.content.resolveModpack(instance, entry)
    // Reached only if resolveModpack returns without throwing.
    service._statusMessage.value = "$label удалён"
    return updated
  }
}
