/*
 * Reads the home screen's news feed and server status from TestSite.url, and checks that a status
 * request to an address that does not answer yields an offline status rather than an exception.
 */
package account

import dev.dorravo.launcher.update.LauncherNewsClient
import dev.dorravo.launcher.update.ServerStatusClient
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class HomeContentTest {
    @Test
    fun `news and server status are read from the site`() = runBlocking {
        val news = LauncherNewsClient(TestSite.url).fetch()
        assertEquals("Открыт новый сезон", news.items.first().title)

        val status = ServerStatusClient(TestSite.url).fetch()
        assertTrue(status.online)
        assertEquals(12, status.players.online)
    }

    @Test
    fun `an unreachable site reads as an offline server`() = runBlocking {
        // Nothing is expected to listen on localhost port 1; fetch must report online as false
        // instead of throwing, or the test fails.
        assertFalse(ServerStatusClient("https://localhost:1").fetch().online)
    }
}
