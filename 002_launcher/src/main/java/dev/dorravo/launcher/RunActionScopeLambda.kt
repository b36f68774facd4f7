/*
 * Adapts a plain no-argument action into a suspend block over a CoroutineScope, ignoring the
 * scope.
 */
package dev.dorravo.launcher

import kotlinx.coroutines.CoroutineScope

internal class RunActionScopeLambda(
    private val action: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        action()
    }
}
