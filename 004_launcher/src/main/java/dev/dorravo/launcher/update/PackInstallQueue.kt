/*
 * Runs modpack installs one at a time, in the order they were requested, and publishes the waiting
 * and running packs as a StateFlow list. enqueue adds an entry and sends a request through an
 * unbounded channel. A single coroutine, started at construction, drains the channel: it marks the
 * entry active, waits for the install, removes the entry, then runs the callbacks on
 * callbackContext. The entry list decides what runs, so a request whose entry was dropped through
 * remove is skipped.
 */
package dev.dorravo.launcher.update

import dev.dorravo.launcher.util.ErrorFilter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class PackInstallQueue(
    private val scope: CoroutineScope,
    private val install: suspend (RemoteModpack) -> Unit,
    private val onError: (String, Throwable) -> Unit,
    private val callbackContext: CoroutineContext = Dispatchers.Main.immediate,
) {
    data class Entry(
        val packId: String,
        val title: String,
        val active: Boolean,
    )

    private class Request(
        val pack: RemoteModpack,
        val onSuccess: (() -> Unit)?,
        val onFinished: (() -> Unit)?,
    )

    /**
     * Unlimited capacity means trySend in enqueue does not fail because the buffer is full.
     */
    private val channel = Channel<Request>(Channel.UNLIMITED)

    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = _entries.asStateFlow()

    init {
        scope.launch {
            for (req in channel) {
                val id = req.pack.id
                // removed from the queue before its turn: skip the install, only report it finished
                if (_entries.value.none { it.packId == id }) {
                    runCallback(req.onFinished)
                    continue
                }
                _entries.update { list -> list.map { if (it.packId == id) it.copy(active = true) else it } }
                var succeeded = false
                try {
                    // The install runs in its own job so the loop can wait on it with join.
                    // runCatching routes anything thrown to onFailure, and onError is called only
                    // for errors that ErrorFilter.isIgnored does not match.
                    val job = scope.launch {
                        runCatching { install(req.pack) }
                            .onSuccess { succeeded = true }
                            .onFailure { if (!ErrorFilter.isIgnored(it)) onError("Update modpack ${req.pack.name}", it) }
                    }
                    job.join()
                } finally {
                    // The entry is removed even if join is cancelled, so the same pack id can be
                    // enqueued again.
                    _entries.update { list -> list.filter { it.packId != id } }
                }
                if (succeeded) runCallback(req.onSuccess)
                runCallback(req.onFinished)
            }
        }
    }

    /** Appends [pack] to the queue. Returns false (no-op) if it is already queued. */
    fun enqueue(pack: RemoteModpack, onSuccess: (() -> Unit)? = null, onFinished: (() -> Unit)? = null): Boolean {
        var added = false
        // update may rerun this lambda when writes race, so added is set on both branches to match
        // the attempt that wins.
        _entries.update { list ->
            if (list.any { it.packId == pack.id }) list.also { added = false }
            else {
                added = true
                list + Entry(pack.id, pack.name, active = false)
            }
        }
        if (!added) return false
        channel.trySend(Request(pack, onSuccess, onFinished))
        return true
    }

    /** Drops a pack from the queue entry list. No-op while it is mid-install. */
    fun remove(packId: String): Boolean {
        var removed = false
        _entries.update { list ->
            removed = false
            // Active entries are never matched, so a running install cannot be removed.
            val entry = list.firstOrNull { it.packId == packId && !it.active } ?: return@update list
            removed = true
            list - entry
        }
        return removed
    }

    private suspend fun runCallback(callback: (() -> Unit)?) {
        callback ?: return
        try {
            withContext(callbackContext) { callback() }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so that cancelling the scope still stops the worker loop.
            throw ce
        } catch (e: Exception) {
            // callback failures are ignored so the queue keeps running
        }
    }
}
