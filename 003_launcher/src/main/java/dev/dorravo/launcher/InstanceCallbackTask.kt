/*
 * Wraps a callback and an instance content summary as a suspend task; running it ignores the
 * coroutine scope and passes the summary.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.instance.InstanceContentSummary

import kotlinx.coroutines.CoroutineScope

internal class InstanceCallbackTask(
            private val callback: ((InstanceContentSummary) -> Unit),
            private val summary: InstanceContentSummary,
        ) : suspend (CoroutineScope) -> Unit {
            override suspend fun invoke(scope: CoroutineScope) = callback(summary)
        }
