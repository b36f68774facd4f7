package dev.dorravo.launcher

import dev.dorravo.launcher.update.LauncherUpdateInfo
import dev.dorravo.launcher.update.LauncherUpdateOrchestrator
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/** Prepares the launcher update, marks it ready and clears `_launcherUpdatePreparing`
 *  on the way out. A `CancellationException` is rethrown without being reported. */
internal class UpdatePreparationTask(
    private val info: LauncherUpdateInfo,
    private val service: LauncherService,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            LauncherUpdateOrchestrator.prepare(info, service.engine()) { service._statusMessage.value = it }
            // Reached only if prepare returns normally, so a failed download never marks the
            // update ready.
            service._launcherUpdateReady.value = true
            service._statusMessage.value = "Обновление лаунчера v${info.remoteVersion} скачано"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            service.reportError("Обновление лаунчера", e)
        } finally {
            // Runs on success, failure and cancellation alike.
            service._launcherUpdatePreparing.value = false
        }
    }
}
