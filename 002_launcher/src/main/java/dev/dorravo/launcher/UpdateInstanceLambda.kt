/*
 * Installs one updated content file into an instance, rescans the instance and returns the
 * refreshed list. Status messages before and after the work name the file by its display name.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.instance.InstanceContentEntry
import dev.dorravo.launcher.instance.InstanceList
import dev.dorravo.launcher.instance.LauncherInstance

import java.nio.file.Path
import java.nio.file.Paths

internal class UpdateInstanceLambda(
    private val updatedFile: InstanceContentEntry,
    private val service: LauncherService,
    private val instance: LauncherInstance,
    private val contentName: String,
) : suspend () -> InstanceList {
    override suspend operator fun invoke(): InstanceList {
        // Prefers the Modrinth title and falls back to the service's display form of the raw file
        // name.
        val human = updatedFile.modrinth?.title ?: service.displayContentName(updatedFile.name)
        val dir: Path = Paths.get(instance.gameDir)

        // Fetched before the install. The scan then receives it together with a list holding only
        // the newly installed entry.
        val cached = service.content.getCachedSummary(instance.id)

        service._statusMessage.post("Обновление $human…")

        val entry = service.content.installFile(
            instance,
            updatedFile,
            contentName,
        )

        val result = service.content.scanModpack(
            instance,
            dir,
            cached,
            listOf(entry),
        )

        service._statusMessage.post("$human обновлён")

        return result
    }
}
