/*
 * Runs pack installs one at a time in the order they were queued. enqueue and enqueueCustom add an
 * inactive Entry, store the Request under its pack id and send it into an unbounded channel. A
 * single coroutine started in init reads the channel, marks the entry active, runs a
 * PackInstallJob child job and waits for it, then clears the entry and runs the callbacks on
 * callbackContext. The entries list decides both duplicate rejection and cancellation.
 */
package dev.dorravo.launcher.update

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PackInstallQueue(
    private val scope: CoroutineScope,
    private val install: suspend (RemoteModpack) -> Unit,
    internal val onError: (String, Throwable) -> Unit,
    private val callbackContext: CoroutineContext = Dispatchers.Main.immediate
) {
    data class Entry(val packId: String, val title: String, val active: Boolean)

    internal class Request(
        val packId: String,
        val title: String,
        val action: suspend () -> Unit,
        val onSuccess: (() -> Unit)?,
        val onFinished: (() -> Unit)?
    )

    private val channel = Channel<Request>(Channel.UNLIMITED)
    private val requests = ConcurrentHashMap<String, Request>()
    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = _entries.asStateFlow()

    init {
        scope.launch {
            for (request in channel) {
                val packId = request.packId
                // Entry was removed before it got its turn
                if (requests[packId] !== request || !_entries.value.any { it.packId == packId }) {
                    runCallback(request.onFinished)
                    continue
                }
                _entries.update { list ->
                    list.map { if (it.packId == packId) it.copy(active = true) else it }
                }
                // Starts false, so onSuccess runs only if the job stores true here.
                val succeeded = AtomicReference<Boolean?>(false)
                try {
                    val job = scope.launch(
                        block = PackInstallJob(request, succeeded, this@PackInstallQueue)
                    )
                    job.join()
                } finally {
                    _entries.update { list -> list.filterNot { it.packId == packId } }
                    requests.remove(packId, request)
                }
                // The callbacks run after cleanup, so they may enqueue the same pack id again.
                if (succeeded.get() == true) runCallback(request.onSuccess)
                runCallback(request.onFinished)
            }
        }
    }

    fun enqueue(
        pack: RemoteModpack,
        onSuccess: (() -> Unit)? = null,
        onFinished: (() -> Unit)? = null
    ): Boolean {
        return enqueueCustom(
            packId = pack.id,
            title = pack.name,
            action = { install(pack) },
            onSuccess = onSuccess,
            onFinished = onFinished
        )
    }

    fun enqueueCustom(
        packId: String,
        title: String,
        action: suspend () -> Unit,
        onSuccess: (() -> Unit)? = null,
        onFinished: (() -> Unit)? = null
    ): Boolean {
        var enqueued = false
        // update can run the lambda again under contention, so the flag is set on every branch and
        // ends up matching the list that was stored.
        _entries.update { list ->
            if (list.any { it.packId == packId }) {
                enqueued = false
                list
            } else {
                enqueued = true
                list + Entry(packId, title, active = false)
            }
        }
        if (!enqueued) return false
        val request = Request(packId, title, action, onSuccess, onFinished)
        requests[packId] = request
        // With unlimited capacity this fails only if the channel is closed, and the result is
        // ignored.
        channel.trySend(request)
        return true
    }

    /**
     * Active or unknown ids return false. The request stays in the map and the channel, and the
     * worker discards it when it comes up.
     */
    fun remove(packId: String): Boolean {
        var removed = false
        _entries.update { list ->
            val pending = list.firstOrNull { it.packId == packId && !it.active }
            if (pending != null) {
                removed = true
                list - pending
            } else {
                removed = false
                list
            }
        }
        return removed
    }

    private suspend fun runCallback(callback: (() -> Unit)?) {
        if (callback != null) {
            try {
                withContext(callbackContext, PackQueueCallbackRunner(callback))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // failures inside callbacks are ignored
            }
        }
    }
}
