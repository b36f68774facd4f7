/*
 * Tests PackInstallQueue's duplicate guard and its error reporting. The first job blocks on
 * release, so pack-a is still queued when the second enqueue arrives, and that enqueue is refused.
 * Completing release lets the job throw. The error should then reach the error callback as a
 * context string and leave the queue empty.
 */
package content

import dev.dorravo.launcher.update.PackInstallQueue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class PackInstallQueueTest {
    @Test
    fun `a pack already queued is not queued twice and a failure is reported`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val errors = mutableListOf<String>()
        // The arguments are the scope, a callback left empty, an error sink that records only the
        // context, and Unconfined as the dispatcher.
        val queue = PackInstallQueue(scope, { }, { context, _ -> errors += context }, Dispatchers.Unconfined)
        val release = CompletableDeferred<Unit>()
        val finished = CompletableDeferred<Unit>()

        assertTrue(queue.enqueueCustom("pack-a", "Pack A", { release.await(); error("network down") }, onFinished = { finished.complete(Unit) }))
        assertFalse(queue.enqueueCustom("pack-a", "Pack A", { }))
        assertEquals(listOf("pack-a"), queue.entries.value.map { it.packId })

        release.complete(Unit)
        // Waits for onFinished rather than sleeping, capped at five seconds so a hung job fails
        // instead of blocking the run.
        withTimeout(5_000) { finished.await() }
        assertEquals(listOf("Install modpack Pack A"), errors)
        assertTrue(queue.entries.value.isEmpty())
        scope.cancel()
    }
}
