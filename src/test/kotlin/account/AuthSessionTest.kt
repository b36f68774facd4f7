/*
 * Tests sign-in against the test site. Each test gets a fresh data dir and an AuthSessionManager
 * whose sign-in callback saves the account to the store and to the config. Each test then
 * registers a new name before checking password login.
 */
package account

import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.auth.LauncherAccountStore
import dev.dorravo.launcher.auth.LauncherAuthException
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.config.LauncherConfigStore
import dev.dorravo.launcher.errors.ScreenErrorMapper
import dev.dorravo.launcher.profile.LauncherApiClient
import dev.dorravo.launcher.session.AuthSessionManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeEach
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull

class AuthSessionTest {
    private val config = LauncherConfig(websiteUrl = TestSite.url)
    private lateinit var store: LauncherAccountStore
    private lateinit var auth: AuthSessionManager

    @BeforeEach
    fun setUp() {
        TestSite.freshDataDir()
        store = LauncherAccountStore()
        // as the launcher does it: the signed-in account becomes current and is written to the config
        auth = AuthSessionManager(store, { config }) { account: LauncherAccount ->
            store.save(account)
            LauncherConfigStore.saveConfig(LauncherConfigStore.loadConfig().copy(account = account))
        }
    }

    private fun register(name: String, password: String): LauncherAccount = runBlocking {
        val captcha = auth.fetchCaptcha()
        // Passes the fetched challenge id with the fixed answer "7".
        auth.loginWithCaptchaChallenge(name, password, captcha.id, "7")
    }

    @Test
    fun `register then log in, the session is saved and restored on the next start`() = runBlocking {
        val name = TestSite.newName()
        register(name, "secret-pass")
        // Clears the session, so the next call is a separate password login.
        auth.clearSession()

        val account = auth.loginWithPassword(name, "secret-pass")
        assertEquals(name, account.username)
        assertEquals(name, auth.profile.value?.username)

        // next start: the account comes back from the config file and its cabinet token still works
        val restored = LauncherAccountStore().apply { setAccount(LauncherConfigStore.loadConfig().account) }.account
        assertEquals(account, restored)
        val overview = LauncherApiClient(TestSite.url, assertNotNull(restored?.cabinetToken)).fetchOverview()
        assertEquals(name, overview.username)
    }

    @Test
    fun `a wrong password is refused with the site's message`() {
        val name = TestSite.newName()
        register(name, "secret-pass")

        val error = assertFailsWith<LauncherAuthException> { runBlocking { auth.loginWithPassword(name, "wrong-pass") } }
        // The site refuses with status 401, and the login mapper turns that error into the message
        // the screen shows.
        assertEquals(401, error.statusCode)
        assertEquals("Неверный логин или пароль", ScreenErrorMapper.describe("login", error).message)
    }
}
