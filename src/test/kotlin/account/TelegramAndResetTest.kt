/*
 * Exercises Telegram sign-up and login and the password reset flow through AuthSessionManager.
 * setUp gives every test a new data directory, a new account store and a session manager whose
 * save callback writes into that store.
 */
package account

import dev.dorravo.launcher.auth.LauncherAccountStore
import dev.dorravo.launcher.auth.TelegramLinkRequiredException
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.session.AuthSessionManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeEach
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class TelegramAndResetTest {
    private lateinit var store: LauncherAccountStore
    private lateinit var auth: AuthSessionManager

    @BeforeEach
    fun setUp() {
        TestSite.freshDataDir()
        store = LauncherAccountStore()
        auth = AuthSessionManager(store, { LauncherConfig(websiteUrl = TestSite.url) }) { store.save(it) }
    }

    @Test
    fun `a Telegram sign-up, then a password reset and a password change`() = runBlocking {
        val name = TestSite.newName()
        // A "register" session carries the new name, and loginWithTelegram with the session's code
        // signs in under that name.
        val session = auth.createTgSession("register", name)
        assertEquals(name, auth.loginWithTelegram(session.code).username)

        // The reset must already read "approved". Its code then signs in with one password and
        // getCabinetUrl is given a second one. After clearSession, only the second password is
        // used to log in.
        val reset = auth.startPasswordReset(name)
        assertEquals("approved", auth.getPasswordResetStatus(reset.code!!).status)
        auth.signInWithCode(reset.code!!, "first-pass")
        assertEquals("Пароль обновлён", auth.getCabinetUrl("second-pass"))

        auth.clearSession()
        assertEquals(name, auth.loginWithPassword(name, "second-pass").username)
    }

    @Test
    fun `a Telegram login without a known name asks for one`() {
        // A "login" session created without a name must fail with TelegramLinkRequiredException.
        val session = runBlocking { auth.createTgSession("login", null) }
        assertFailsWith<TelegramLinkRequiredException> { runBlocking { auth.loginWithTelegram(session.code) } }
    }
}
