/*
 * Drives LauncherService end to end on a fresh temporary home for each test. It covers instance
 * creation, a real launch with its process state and log, password login, .mrpack import and the
 * reporting of a failed install. Each test builds its service through startedService, which runs
 * the startup bootstrap first. Long operations are wrapped in withTimeout, so a hang fails the
 * test instead of stalling it.
 */
package service

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.auth.AccountType
import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.instance.ContentType
import dev.dorravo.launcher.launch.GameProcessState
import dev.dorravo.launcher.loader.LoaderType
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.BeforeEach

/**
 * LauncherService as the program creates it (`LauncherService()` + the startup bootstrap),
 * against the stub servers (stubs/, started with `bash stubs/start.sh`).
 */
class LauncherServiceTest {

    @BeforeEach
    fun tempHome() {
        // Данные лаунчера — во временном домашнем каталоге, не в настоящем.
        System.setProperty("user.home", Files.createTempDirectory("hf-service-home").toString())
    }

    /**
     * runBlocking returns only after the bootstrap has finished, so every test starts on a
     * bootstrapped service.
     */
    private fun startedService(): LauncherService = LauncherService().also { runBlocking { it.runStartupBootstrap() } }

    @Test
    fun createdInstanceAppearsInInstances(): Unit = runBlocking {
        val service = startedService()
        val created = service.createBlankInstance("Test Pack", "1.20.1", LoaderType.VANILLA, null)
        assertTrue(service.instances.value.any { it.id == created.id && it.name == "Test Pack" })
        // A blank instance already has a mods folder under its game directory.
        assertTrue(Files.isDirectory(Path.of(created.gameDir).resolve("mods")))
    }

    @Test
    fun launchRunsTheGameAndItsLogReachesTheLiveLog(): Unit = runBlocking {
        val service = startedService()
        val instance = service.createBlankInstance("Launch Pack", "1.20.1", LoaderType.VANILLA, null)
        // The id is a random UUID with its dashes removed, 32 hex characters, so no two runs share
        // an account identity.
        val account = LauncherAccount(AccountType.HORIZON, "Tester", UUID.randomUUID().toString().replace("-", ""))

        val process = withTimeout(240_000) { service.launchInstance(instance, account) }
        // Read right after launchInstance returns. The process may already have ended, hence the
        // check accepts running or an exit code.
        val started: GameProcessState? = service.gameProcess.value
        assertNotNull(started)
        assertEquals(instance.id, started.instanceId)
        assertTrue(started.running || started.exitCode != null)

        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the game stand-in did not exit")
        // Waits until the flow publishes a non-null state with running false. This can come after
        // the process exit that waitFor observed.
        val finished = withTimeout(30_000) { service.gameProcess.first { it != null && !it.running } }!!
        assertEquals(0, finished.exitCode)
        withTimeout(10_000) {
            // The live log is a flow of line lists; this waits until any line holds the start
            // marker.
            service.liveLog.first { lines -> lines.any { "Minecraft stand-in started" in it } }
        }
    }

    @Test
    fun loginThroughTheServiceSetsTheAccount(): Unit = runBlocking {
        val service = startedService()
        // A fresh name, u plus 10 hex characters, so registration does not clash with an account
        // left from an earlier run.
        val name = "u" + UUID.randomUUID().toString().replace("-", "").take(10)
        val captcha = service.fetchCaptcha()
        service.registerWithPassword(name, "secret-pass", captcha.id, "42")
        service.logoutHorizonAccount()
        assertEquals(null, service.accountStore.account)

        val account = service.loginWithPassword(name, "secret-pass")
        assertEquals(name, account.username)
        assertEquals(name, service.accountStore.account?.username)
        // Login must update three places: the returned account, the account store and the account
        // in the config.
        assertEquals(name, service.config.value.account?.username)
    }

    @Test
    fun droppedMrpackIsImportedAsAnInstance(): Unit = runBlocking {
        val service = startedService()
        // The file the window's drop target hands to importMrpack (built by stubs/routes_content.py)
        val mrpack = Path.of(System.getProperty("jdk.net.hosts.file")).resolveSibling("content/test-pack-1.0.0.mrpack")
        val imported = withTimeout(240_000) { service.importMrpack(mrpack) }
        assertTrue(service.instances.value.any { it.id == imported.id })
        assertTrue(Files.list(Path.of(imported.gameDir).resolve("mods")).use { it.count() } > 0)
        // Importing also records the new instance as the last one used.
        assertEquals(imported.id, service.config.value.lastInstanceId)
    }

    @Test
    fun failedInstallSetsAScreenError(): Unit = runBlocking {
        val service = startedService()
        val instance = service.createBlankInstance("Broken Pack", "1.20.1", LoaderType.FABRIC, "0.15.11")
        assertEquals(null, service.screenError.value)

        // A failure here is not thrown. It is published to screenError, which the test then awaits
        // for up to 60 s.
        service.installFromModrinthAsync(instance, "no-such-project", null, ContentType.MODS, "No Such Mod")
        val error = withTimeout(60_000) { service.screenError.first { it != null } }
        assertNotNull(error)
        assertTrue(error.message.isNotBlank())
    }
}
