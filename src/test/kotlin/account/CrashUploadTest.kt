/*
 * Signs a new player in on the test site and points crash reporting at that site and account. It
 * then writes a game log with an error line, bundles it, uploads the bundle and checks where the
 * zip ends up.
 */
package account

import dev.dorravo.launcher.auth.LauncherAccountStore
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.diagnostics.CrashBundler
import dev.dorravo.launcher.diagnostics.CrashReportConfig
import dev.dorravo.launcher.diagnostics.CrashUploader
import dev.dorravo.launcher.session.AuthSessionManager
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class CrashUploadTest {
    @Test
    fun `a crash bundle of a signed-in player is uploaded to the site`() {
        val dir = TestSite.freshDataDir()
        val store = LauncherAccountStore()
        val auth = AuthSessionManager(store, { LauncherConfig(websiteUrl = TestSite.url) }) { store.save(it) }
        runBlocking {
            val captcha = auth.fetchCaptcha()
            auth.loginWithCaptchaChallenge(TestSite.newName(), "secret-pass", captcha.id, "7")
        }
        // These providers are global; they are set after sign-in, so the store already holds the
        // account.
        CrashReportConfig.baseUrlProvider = { TestSite.url }
        CrashReportConfig.accountProvider = { store.account }

        // Creates game/logs and takes its parent as the game directory.
        val gameDir = Files.createDirectories(dir.resolve("game/logs")).parent
        Files.writeString(gameDir.resolve("logs/latest.log"), "[main/ERROR]: java.lang.IllegalStateException: boom\n")
        val now = System.currentTimeMillis()
        val bundle = CrashBundler.createBundle(
            CrashBundler.Request(gameDir, "default", "Default", 1, now - 10_000, now, null, listOf("java", "-jar", "client.jar"), emptyList()),
        )

        val uploaded = CompletableFuture<Int?>()
        CrashUploader.upload(bundle) { uploaded.complete(it) }
        // The upload callback must deliver a non-null value within 30 seconds.
        assertNotNull(uploaded.get(30, TimeUnit.SECONDS))
        // After upload the zip must be gone from where it was created and be present in the crash
        // bundle directory.
        assertFalse(Files.exists(bundle.zip))
        assertTrue(Files.exists(CrashBundler.crashBundleDir().resolve(bundle.zip.fileName)))
    }
}
