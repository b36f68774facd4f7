/*
 * Wraps a plain callback as a suspend function of CoroutineScope and never uses the scope.
 */
package dev.dorravo.launcher.update

import kotlinx.coroutines.CoroutineScope

internal class PackQueueCallbackRunner(
    private val callback: () -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        callback()
    }
}
