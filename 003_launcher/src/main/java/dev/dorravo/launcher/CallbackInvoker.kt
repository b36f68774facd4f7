/*
 * Adapts a summary callback into a suspend block over a coroutine scope; the scope is ignored and
 * the stored summary is passed unchanged.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.instance.InstanceContentSummary
import kotlinx.coroutines.CoroutineScope

/** Passes [summary] to [callback]. */
internal class CallbackInvoker(
    private val callback: kotlin.Function1<InstanceContentSummary, kotlin.Unit>,
    private val summary: InstanceContentSummary,
) : suspend (CoroutineScope) -> kotlin.Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        callback(summary)
    }
}
