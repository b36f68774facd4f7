/*
 * Wraps a plain callback as a suspend function of CoroutineScope, handing it a record that is
 * captured at construction.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.instance.InstanceRecord
import kotlinx.coroutines.CoroutineScope

/** Invokes the callback with the given record. */
internal class ResultCallbackRunner(
    private val callback: (InstanceRecord?) -> Unit,
    private val record: InstanceRecord?,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        callback(record)
    }
}
