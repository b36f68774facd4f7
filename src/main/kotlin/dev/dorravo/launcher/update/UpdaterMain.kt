package dev.dorravo.launcher.update

import dev.dorravo.launcher.logging.FileLogger
import kotlin.system.exitProcess

/**
 * Программа обновления, которую запускает [LauncherUpdateOrchestrator.spawnFinalize]:
 * `dev.dorravo.launcher.update.UpdaterMainKt --marker <pending-update.json>`.
 * Дожидается выхода лаунчера и применяет записанное обновление ([LauncherUpdateApplier]).
 */
fun main(args: Array<String>) {
    val marker = args.indexOf("--marker").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    if (!marker.isNullOrBlank()) System.setProperty("hf.pendingUpdatePath", marker)
    FileLogger.init()
    val pending = PendingUpdateStore.read()
    if (pending == null) {
        FileLogger.warn("Updater: no pending update at ${PendingUpdateStore.path()}")
        exitProcess(1)
    }
    FileLogger.info("Updater: applying ${pending.remoteVersion} (${pending.applyMode})")
    try {
        LauncherUpdateApplier.apply(pending)
    } catch (_: OpenPackageApplied) {
        // пакет открыт установщиком системы — перезапуск не нужен
    } catch (e: Throwable) {
        FileLogger.error("Updater: update ${pending.remoteVersion} failed", e)
        exitProcess(1)
    }
    exitProcess(0)
}
