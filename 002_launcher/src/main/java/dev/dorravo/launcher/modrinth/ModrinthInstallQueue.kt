/*
 * Runs Modrinth content installs one at a time on a single coroutine, while tracking which project
 * IDs are waiting or in progress. enqueue records the project ID in a shared set and pushes the
 * request onto an unbounded channel. The loop started in init takes requests in order, runs the
 * install function, reports unexpected failures, calls the success callback on the main
 * dispatcher, then removes the ID. The set is exposed as a StateFlow so observers can see pending
 * projects.
 */
package dev.dorravo.launcher.modrinth

import dev.dorravo.launcher.errors.ErrorClassifier
import dev.dorravo.launcher.instance.ContentCategory
import dev.dorravo.launcher.instance.InstanceList
import dev.dorravo.launcher.instance.LauncherInstance
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.channels.Channel

/**
 * Queue for Modrinth installations with duplicate prevention.
 *
 * Uses [Channel][kotlinx.coroutines.channels.Channel] for FIFO guarantee and
 * a lock-free [MutableStateFlow] for duplicate detection.
 */
class ModrinthInstallQueue(
    private val scope: CoroutineScope,
    private val install: suspend (ModrinthInstallRequest) -> InstanceList,
    private val onError: (context: String, error: Throwable) -> Unit
) {
    data class ModrinthInstallRequest(
        val instance: LauncherInstance,
        val projectId: String,
        val versionId: String?,
        val category: ContentCategory,
        val title: String,
        val onSuccess: ((InstanceList) -> Unit)?
    )

    /**
     * Unbounded, so trySend does not have to wait for the consumer, and requests are handled in
     * the order they were sent.
     */
    private val requests = Channel<ModrinthInstallRequest>(Channel.UNLIMITED)

    // Lock-free set of project IDs that are enqueued or actively installing
    private val _installed = MutableStateFlow<Set<String>>(emptySet())
    val installed: StateFlow<Set<String>> = _installed.asStateFlow()

    init {
        /**
         * A single consumer coroutine means at most one install runs at a time; the loop ends when
         * the scope is cancelled.
         */
        scope.launch {
            for (request in requests) {
                try {
                    val result = runCatching {
                        install(request)
                    }
                    val err = result.exceptionOrNull()
                    // Failures that ErrorClassifier judges expected are dropped without a report.
                    if (err != null && !ErrorClassifier.isExpected(err)) {
                        onError("Install ${request.title}", err)
                    }
                    if (result.isSuccess && request.onSuccess != null) {
                        try {
                            // Exceptions from the callback are reported under the same context,
                            // but cancellation is rethrown so the loop stops.
                            withContext(Dispatchers.Main.immediate) {
                                request.onSuccess(result.getOrThrow())
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            onError("Install ${request.title}", e)
                        }
                    }
                } finally {
                    // Remove by CAS loop
                    while (true) {
                        // The ID is removed whether the install succeeded, failed or was
                        // cancelled, so the same project can be enqueued again.
                        val old = _installed.value
                        val new = old - request.projectId
                        if (_installed.compareAndSet(old, new)) break
                    }
                }
            }
        }
    }

    /**
     * Enqueue a Modrinth install request.
     * @return true if enqueued, false if already enqueued or installing (duplicate prevention)
     */
    fun enqueue(request: ModrinthInstallRequest): Boolean {
        // Duplicate prevention: lock-free check + add
        if (request.projectId in _installed.value) return false
        // Retry until no other update changed the set between the read and the write.
        while (true) {
            val old = _installed.value
            val new = old + request.projectId
            if (_installed.compareAndSet(old, new)) break
        }

        // The request is sent only after its ID is recorded, so the consumer's removal cannot
        // happen before the add.
        requests.trySend(request)
        return true
    }
}
