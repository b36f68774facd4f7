/*
 * Follows one skin file from disk to the account. SkinStorage refuses an image of the wrong size
 * and imports a 64×64 one into the local library. LauncherApiClient then uploads the stored bytes
 * and reads the applied skin and its image back. An account is signed up first so that a cabinet
 * token exists.
 */
package account

import dev.dorravo.launcher.auth.LauncherAccountStore
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.profile.LauncherApiClient
import dev.dorravo.launcher.session.AuthSessionManager
import dev.dorravo.launcher.skins.SkinException
import dev.dorravo.launcher.skins.SkinStorage
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull

class SkinUploadTest {
    @Test
    fun `a skin of the wrong size is refused, a right one is kept, uploaded and comes back`() = runBlocking {
        val dir = TestSite.freshDataDir()
        val store = LauncherAccountStore()
        val auth = AuthSessionManager(store, { LauncherConfig(websiteUrl = TestSite.url) }) { store.save(it) }
        val captcha = auth.fetchCaptcha()
        val account = auth.loginWithCaptchaChallenge(TestSite.newName(), "secret-pass", captcha.id, "7")

        val wrong = dir.resolve("wide.png").also { Files.write(it, TestSite.png(64, 40)) }
        // The refusal message must quote the rejected size as width×height, here 64×40.
        val refused = assertFailsWith<SkinException> { SkinStorage.INSTANCE.importSkin(wrong) }
        assertEquals(true, refused.message?.contains("64×40"))

        val right = dir.resolve("Мой скин.png").also { Files.write(it, TestSite.png(64, 64)) }
        val local = SkinStorage.INSTANCE.importSkin(right)
        // The library must hold exactly the imported skin. Its stored bytes are both what is
        // uploaded and what the downloaded copy is compared with.
        assertEquals(listOf(local), SkinStorage.INSTANCE.listSkins())
        val bytes = assertNotNull(SkinStorage.INSTANCE.readSkinBytes(local.id))

        val cabinet = LauncherApiClient(TestSite.url, assertNotNull(account.cabinetToken))
        cabinet.uploadSkin(bytes, local.model)
        val applied = cabinet.fetchSkin()
        assertEquals(local.model, applied.model)
        assertContentEquals(bytes, cabinet.fetchBytes(assertNotNull(applied.url)))
    }
}
