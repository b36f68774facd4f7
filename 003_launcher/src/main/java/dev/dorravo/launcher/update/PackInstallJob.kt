/*
 * Runs one queued install request's action as a suspend function of a coroutine scope, flagging
 * success in shared state and reporting any failure that is not a cancellation to the queue.
 */
package dev.dorravo.launcher.update

import dev.dorravo.launcher.storage.ExceptionUtils
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class PackInstallJob(
    private val request: PackInstallQueue.Request,
    private val succeeded: AtomicReference<Boolean?>,
    private val queue: PackInstallQueue,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { request.action() }
            .onSuccess {
                // Failures leave this flag untouched, so it keeps its prior value, which may be
                // null.
                succeeded.set(true)
            }.onFailure { e ->
                // Cancellations are expected and not reported as errors
                if (!ExceptionUtils.isCancellation(e)) queue.onError("Install modpack ${request.title}", e)
            }
    }
}
