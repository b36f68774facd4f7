/*
 * Re-checks one instance's game directory and reports progress through the service's status
 * messages. A directory that MrpackReader reads as a pack is verified file by file. Any other
 * directory is reloaded through the installer. In both cases, the instance's cached content is
 * invalidated and a final summary message is posted.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.mrpack.MrpackFileVerifier
import dev.dorravo.launcher.mrpack.MrpackReader
import dev.dorravo.launcher.mrpack.PackRepairResult

import java.nio.file.Paths

internal class RefreshContentLambda(
    private val instance: LauncherInstance,
    private val service: LauncherService,
) : suspend () -> PackRepairResult {
    override suspend operator fun invoke(): PackRepairResult {
        val gameDir = Paths.get(instance.gameDir)
        val isModpack = MrpackReader.readPack(gameDir) != null
        val result = when {
            isModpack -> {
                MrpackFileVerifier(service.engine()).verify(instance) { service._statusMessage.post(it) }
            }
            else -> {
                service.install.reload(instance)
                service._statusMessage.post("Обновление списка модов…")
                PackRepairResult(0, 0, emptyList())
            }
        }
        service.content.invalidate(instance.id)
        service._statusMessage.post(
            when {
                !isModpack -> "Minecraft, загрузчик и моды проверены"
                // For example, checked 120 and repaired 0 gives the "all fine" message, while
                // repaired 3 gives "3 of 120 restored".
                result.repaired == 0 -> "Все ${result.checked} файлов в порядке"
                else -> "Восстановлено ${result.repaired} из ${result.checked} файлов"
            },
        )
        return result
    }
}
