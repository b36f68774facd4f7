/*
 * Invokes a stored summary callback with its result in the caller's current context.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.instance.InstanceContentSummary

internal class SummaryCallbackTask(
    private val callback: (InstanceContentSummary) -> Unit,
    private val result: InstanceContentSummary,
) {
    suspend fun run() {
        callback(result)
    }
}
