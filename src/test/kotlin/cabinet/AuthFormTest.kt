/*
 * Drives the auth screen's handler functions directly, without composing any UI, by handing them
 * Compose state holders and reading those holders afterwards. setUp points user.home and the data
 * directory at a new temporary folder and builds a fresh LauncherService. The handlers are given
 * the runBlocking scope and set loading while their work runs, so settle waits for loading to
 * clear before each check.
 */
package cabinet

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.auth.AccountType
import dev.dorravo.launcher.auth.UsernameValidator
import dev.dorravo.launcher.config.StorageConfig
import dev.dorravo.launcher.ui.i18n.stringsRu
import dev.dorravo.launcher.ui.screens.AuthStep
import dev.dorravo.launcher.ui.screens.beginTgLogin
import dev.dorravo.launcher.ui.screens.onRegisterSubmit
import dev.dorravo.launcher.ui.screens.onRegisterUsernameSubmit
import java.nio.file.Files
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class AuthFormTest {
    private lateinit var service: LauncherService
    private val step = mutableStateOf<AuthStep>(AuthStep.LoginChoice)
    /**
     * error and notice begin as empty strings rather than null, so assertEquals("", error.value)
     * passes only if no handler wrote to error.
     */
    private val error = mutableStateOf<String?>("")
    private val notice = mutableStateOf<String?>("")
    private val loading = mutableStateOf(false)
    private val pollJob = mutableStateOf<Job?>(null)

    @BeforeTest
    fun setUp() {
        val home = Files.createTempDirectory("cabinet-auth")
        System.setProperty("user.home", home.toString())
        LauncherPaths.setStorageConfig(StorageConfig(launcherDataDir = home.resolve("data").toString()))
        service = LauncherService()
    }

    /**
     * The first 50 ms delay lets a newly launched coroutine set loading to true; without it the
     * loop could see false before the work starts and return at once. It then polls every 20 ms
     * until loading is false.
     */
    private suspend fun settle() {
        delay(50)
        while (loading.value) delay(20)
    }

    @Test
    fun `Telegram login of an unknown player asks for a name, then the sign-up signs in`() = runBlocking {
        // The runBlocking scope is passed in, so coroutines the handler starts there run on the
        // test's event loop while settle is delaying.
        beginTgLogin(this, error, notice, loading, service, pollJob, step, stringsRu)
        settle()
        // The site answers "needs_username": the form moves on to the name step without an error.
        assertEquals(AuthStep.NeedUsername, step.value)
        assertEquals("", error.value)

        // nanoTime modulo 1,000,000 gives a suffix of up to six digits, for example Cab482913, and
        // the name is validated before it is submitted.
        val name = "Cab" + (System.nanoTime() % 1_000_000)
        onRegisterUsernameSubmit(UsernameValidator.validate(name), stringsRu, error, this, notice, loading, service, pollJob, step)
        settle()
        // After registering, the form waits in TgWait with fromRegister set and shows the welcome
        // notice for the name. The service's store then holds a HORIZON account with that name.
        val wait = assertIs<AuthStep.TgWait>(step.value)
        assertTrue(wait.fromRegister)
        assertEquals(stringsRu.welcome(name), notice.value)
        assertEquals(AccountType.HORIZON, service.accountStore.account?.type)
        assertEquals(name, service.accountStore.account?.username)
    }

    @Test
    fun `a refused sign-up keeps the form, shows the site's message and fetches a new captcha`() = runBlocking {
        // The step is set to PasswordRegister by hand, and the handler must leave it there when
        // the site refuses.
        step.value = AuthStep.PasswordRegister
        // captchaId starts with a value the site refuses. Afterwards the id must have changed, an
        // image must be present, and no account may be stored.
        val captchaId = mutableStateOf<String?>("not-a-captcha")
        val captchaImage = mutableStateOf<ImageBitmap?>(null)
        onRegisterSubmit(
            UsernameValidator.validate("Cab" + (System.nanoTime() % 1_000_000)), stringsRu, this, error, notice,
            mutableStateOf("password123"), mutableStateOf("password123"), captchaId, mutableStateOf("42"),
            loading, service, captchaImage,
        )
        settle()
        assertEquals(AuthStep.PasswordRegister, step.value)
        assertEquals("Неверная капча", error.value)
        assertNotNull(captchaImage.value)
        assertTrue(captchaId.value != "not-a-captcha")
        assertNull(service.accountStore.account)
    }
}
