/*
 * Adapts a callback plus a captured InstanceList into a scope-taking suspend function that just
 * applies the callback when invoked.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.instance.InstanceList
import kotlinx.coroutines.CoroutineScope

internal class ApplyInstanceAction(
    private val action: (InstanceList) -> Unit,
    private val value: InstanceList,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        action(value)
    }
}
