/*
 * Updates one content entry of an instance, posting status messages before and after, and returns
 * the summary rebuilt from the cached one.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.instance.InstanceContentEntry
import dev.dorravo.launcher.instance.InstanceContentSummary
import dev.dorravo.launcher.instance.LauncherInstance
import java.nio.file.Paths

internal class ModpackContentRefresh(
    private val item: dev.dorravo.launcher.instance.InstanceContentEntry,
    private val service: LauncherService,
    private val instance: LauncherInstance,
    private val versionId: String?,
) {
    suspend fun run(): InstanceContentSummary {
        val name = item.modrinth?.title ?: service.displayContentName(item.name)
        val path = Paths.get(instance.gameDir)
        // Captured before installing so updateSummary can merge the single new entry into the
        // prior summary.
        val before = service.content.getCachedSummary(instance.id)
        service._statusMessage.value = "Обновление $name…"
        val entry = service.content.installContent(instance, item, versionId)
        val summary = service.content.updateSummary(instance, path, before, listOf(entry))
        // Not reached if installContent throws, so the first status message stays in place.
        service._statusMessage.value = "$name обновлён"
        return summary
    }
}
