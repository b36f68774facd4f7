/*
 * Performs a one-entry content update: it reads the instance's current record, resolves and
 * applies the entry in the game directory, and posts status text around the work.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.instance.InstanceRecord
import dev.dorravo.launcher.instance.InstanceUpdateSpec
import dev.dorravo.launcher.instance.LauncherInstance
import java.nio.file.Paths

/** Single-item update: resolves one entry to [targetVersion], applies it to the
 *  instance and returns the resulting record. */
internal class InstanceUpdateTask(
    private val spec: InstanceUpdateSpec,
    private val service: LauncherService,
    private val instance: LauncherInstance,
    private val targetVersion: String,
) : suspend () -> InstanceRecord? {
    override suspend operator fun invoke(): InstanceRecord? {
        // The name from the spec's metadata wins; otherwise the service derives a display name
        // from the content id.
        val name = spec.metadata?.name ?: service.displayContentName(spec.contentId)
        val gameDir = Paths.get(instance.gameDir)
        val record = service.content.findRecord(instance.id)

        service._statusMessage.value = "Обновление $name…"
        val entry = service.content.resolveUpdate(instance, spec, targetVersion)
        val deploy = service.content.applyUpdate(instance, gameDir, record, listOf(entry))
        // This line is not reached if resolving or applying throws, so the status then stays at
        // the in-progress message.
        service._statusMessage.value = "$name обновлён"
        return deploy
    }
}
