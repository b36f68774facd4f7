/*
 * Holds a callback and a scanned instance list. When invoked with any CoroutineScope, it calls the
 * callback with that list.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.instance.InstanceList

import kotlinx.coroutines.CoroutineScope

internal class NotifyContentScopeLambda(
    private val callback: (InstanceList) -> Unit,
    private val content: InstanceList,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        callback(content)
    }
}
