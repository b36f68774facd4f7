/*
 * Turns a launcher operation into a scope block whose failures inside the block are captured and
 * reported rather than thrown, with the hooks dispatched to the main thread.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.storage.ExceptionUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Runs [block], reports a non-cancellation failure under [label] and always runs
 * [onFinally]; the callbacks are posted to the main dispatcher.
 */
internal class GuardedLauncherTask(
    private val onFinally: kotlin.Function0<kotlin.Unit>?,
    private val block: suspend () -> kotlin.Unit,
    private val onSuccess: kotlin.Function0<kotlin.Unit>?,
    private val service: LauncherService,
    private val label: String,
) : suspend (CoroutineScope) -> kotlin.Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // runCatching also catches CancellationException, so cancellation is not rethrown from
            // here; it is only filtered out of error reporting below.
            val result = runCatching { block() }
            if (result.isSuccess) {
                onSuccess?.let { action ->
                    withContext(Dispatchers.Main.immediate, ScopedCallbackRunner(action))
                }
            }
            result.exceptionOrNull()?.let { e ->
                if (!ExceptionUtils.isCancellation(e)) {
                    service.reportError(label, e)
                }
            }
        } finally {
            // NonCancellable lets the final hook still switch to the main dispatcher when the
            // surrounding coroutine has already been cancelled.
            onFinally?.let { action ->
                withContext(NonCancellable + Dispatchers.Main.immediate, FinallyCallbackRunner(action))
            }
        }
    }
}
