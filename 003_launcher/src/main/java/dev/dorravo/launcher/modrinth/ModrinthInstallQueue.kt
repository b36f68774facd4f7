/*
 * Runs content installs one at a time, in enqueue order, through an unbounded channel drained by a
 * single coroutine started in init. A set of pending project IDs, updated with compare-and-set
 * loops, rejects duplicate requests while one is queued or running, and is exposed read-only as a
 * StateFlow. Success callbacks run on the main dispatcher, and failures other than cancellation go
 * to onError.
 */
package dev.dorravo.launcher.modrinth

import dev.dorravo.launcher.instance.ContentType2
import dev.dorravo.launcher.instance.InstanceContentSummary
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.storage.ExceptionUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ModrinthInstallQueue(
    private val scope: CoroutineScope,
    private val install: suspend (ModrinthInstallRequest) -> InstanceContentSummary,
    private val onError: (String, Throwable) -> Unit,
) {
    data class ModrinthInstallRequest(
        val instance: LauncherInstance,
        val projectId: String,
        val versionId: String?,
        val category: ContentType2,
        val title: String,
        val onSuccess: ((InstanceContentSummary) -> Unit)? = null,
    )

    /**
     * With unlimited capacity, trySend in enqueue never fails for lack of buffer space.
     */
    private val requests = Channel<ModrinthInstallRequest>(Channel.UNLIMITED)
    private val pendingIds = MutableStateFlow<Set<String>>(emptySet())
    val pendingIdsFlow: StateFlow<Set<String>> = pendingIds.asStateFlow()

    init {
        // Installs queued requests one at a time; the project leaves the pending set when its install ends.
        scope.launch {
            for (request in requests) {
                try {
                    // runCatching also catches cancellation, so the check below filters it out
                    // before reporting.
                    val result = runCatching { install(request) }
                    result.onSuccess { summary ->
                        request.onSuccess?.let { callback ->
                            withContext(Dispatchers.Main.immediate) {
                                // A throwing callback is reported but does not stop the loop from
                                // taking the next request.
                                runCatching { callback(summary) }
                                    .onFailure { error -> onError("Install ${request.title}", error) }
                            }
                        }
                    }
                    result.exceptionOrNull()?.let { error ->
                        if (!ExceptionUtils.isCancellation(error)) {
                            onError("Install ${request.title}", error)
                        }
                    }
                } finally {
                    // In finally, so the ID is released even if the callback hop is cancelled.
                    removePending(request.projectId)
                }
            }
        }
    }

    /**
     * Keyed by projectId only: enqueuing the same project twice before the first install ends
     * returns true, then false, even with a different versionId.
     */
    fun enqueue(request: ModrinthInstallRequest): Boolean {
        while (true) {
            val current = pendingIds.value
            if (current.contains(request.projectId)) return false
            // If another thread changed the set since it was read, retry, so two concurrent
            // enqueues of one ID cannot both succeed.
            if (pendingIds.compareAndSet(current, current + request.projectId)) break
        }
        requests.trySend(request)
        return true
    }

    private fun removePending(projectId: String) {
        while (true) {
            val current = pendingIds.value
            // Removing an absent ID leaves the set unchanged.
            val next = current - projectId
            if (pendingIds.compareAndSet(current, next)) return
        }
    }
}
