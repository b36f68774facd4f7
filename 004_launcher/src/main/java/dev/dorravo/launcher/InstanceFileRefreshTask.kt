package dev.dorravo.launcher

import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.mrpack.MrpackApplyResult
import dev.dorravo.launcher.mrpack.MrpackRestorer
import dev.dorravo.launcher.mrpack.MrpackUtils
import java.nio.file.Paths

/** Refreshes the instance's files: instances with an mrpack manifest are restored via
 *  [MrpackRestorer], others re-run the loader install. Afterwards the instance's content
 *  is cleared and the restore counts are returned (zeros for non-mrpack instances). */
internal class InstanceFileRefreshTask(
    private val instance: LauncherInstance,
    private val service: LauncherService,
) : suspend () -> MrpackApplyResult {
    override suspend operator fun invoke(): MrpackApplyResult {
        val gameDir = Paths.get(instance.gameDir)
        // Whether a manifest exists in the game directory decides between mrpack restore and
        // loader reinstall.
        val isMrpack = MrpackUtils.findManifest(gameDir) != null
        val result = if (isMrpack) {
            MrpackRestorer(service.engine()).restore(instance) { service._statusMessage.value = it }
        } else {
            service.install.installLoader(instance)
            service._statusMessage.value = "Обновление списка модов…"
            MrpackApplyResult(0, 0, emptyList())
        }
        // Runs after either branch, so cached content is cleared for both kinds of instance.
        service.content.clearInstance(instance.id)
        // Non-mrpack results are always zeros, so their message cannot report file counts.
        service._statusMessage.value = when {
            !isMrpack -> "Minecraft, загрузчик и моды проверены"
            result.repairedFiles == 0 -> "Все ${result.totalFiles} файлов в порядке"
            else -> "Восстановлено ${result.repairedFiles} из ${result.totalFiles} файлов"
        }
        return result
    }
}
