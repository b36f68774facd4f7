/*
 * Runs a suspend task as a scope-taking function, reporting its failures to the service under the
 * task name and posting success and completion callbacks to the main dispatcher.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.errors.ErrorClassifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class GuardedTaskRunner(
    private val onDone: (() -> Unit)?,
    private val block: suspend () -> Unit,
    private val onSuccess: (() -> Unit)?,
    private val service: LauncherService,
    private val taskName: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // runCatching catches every throwable from block, so a failure never skips the
            // reporting step below.
            val result = runCatching { block() }
            if (result.isSuccess) {
                val successCallback = onSuccess
                if (successCallback != null) {
                    withContext(Dispatchers.Main.immediate) {
                        successCallback.invoke()
                    }
                }
            }
            val e = result.exceptionOrNull()
            if (e != null) {
                if (!ErrorClassifier.shouldIgnore(e)) {
                    service.reportError(taskName, e)
                }
            }
        } finally {
            val doneCallback = onDone
            if (doneCallback != null) {
                // NonCancellable lets onDone still run after the job is cancelled; an exception
                // thrown by onSuccess also reaches this finally block first.
                withContext(NonCancellable + Dispatchers.Main.immediate) {
                    doneCallback.invoke()
                }
            }
        }
    }
}
