/*
 * Drives two newly registered accounts against the site at TestSite.url to check friend requests
 * and the community skin gallery. Each test first resets the data directory and then signs up two
 * players with signUp. Each player's cabinet token builds that player's own AccountClient or
 * SkinService, so every request is made as that player. Each assertion reads the other player's
 * view right after an action, so the order of calls within a test matters.
 */
package account

import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.auth.LauncherAccountStore
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.profile.AccountClient
import dev.dorravo.launcher.profile.SkinRef
import dev.dorravo.launcher.profile.SkinService
import dev.dorravo.launcher.profile.SkinSort
import dev.dorravo.launcher.session.AuthSessionManager
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FriendsAndGalleryTest {
    /**
     * Each call builds its own account store and session manager, so two calls give two separate
     * players. The config lambda points every request at TestSite.url, and the save callback
     * writes the signed-in account into that same store.
     */
    private fun signUp(): LauncherAccount = runBlocking {
        val store = LauncherAccountStore()
        val auth = AuthSessionManager(store, { LauncherConfig(websiteUrl = TestSite.url) }) { store.save(it) }
        val captcha = auth.fetchCaptcha()
        auth.loginWithCaptchaChallenge(TestSite.newName(), "secret-pass", captcha.id, "7")
    }

    @Test
    fun `a friend request is accepted and both see each other`() = runBlocking {
        TestSite.freshDataDir()
        val alice = signUp()
        val bob = signUp()
        val aliceClient = AccountClient(TestSite.url, alice.cabinetToken!!)
        val bobClient = AccountClient(TestSite.url, bob.cabinetToken!!)

        // Bob's incoming list is read only after Alice's request reports "sent". Accepting is
        // keyed by Alice's uuid, not her name, and afterwards Alice sees Bob as her only friend.
        assertEquals("sent", aliceClient.sendFriendRequest(bob.username).result)
        assertEquals(listOf(alice.username), bobClient.getFriends().incoming.map { it.username })
        bobClient.acceptFriendRequest(alice.uuid)
        assertEquals(listOf(bob.username), aliceClient.getFriends().friends.map { it.username })
    }

    @Test
    fun `a published skin shows in the gallery, is liked and applied from the catalogue`() = runBlocking {
        TestSite.freshDataDir()
        val author = signUp()
        val fan = signUp()
        val authorSkins = SkinService(TestSite.url, author.cabinetToken!!)
        val fanSkins = SkinService(TestSite.url, fan.cabinetToken!!)

        // The uploaded skin must be the author's only submission. The fan finds it by searching
        // page 1 of the newest community skins for the same title, and single fails if that page
        // holds the id zero or several times.
        val published = authorSkins.uploadSkin(TestSite.png(64, 64), "Страж", "classic")
        assertEquals(listOf(published.id), authorSkins.fetchMySubmissions().map { it.id })
        val found = fanSkins.fetchCommunitySkins(SkinSort.NEWEST, "Страж", 1).skins.single { it.id == published.id }
        assertEquals(1, fanSkins.likeSkin(found.id, true).likes)

        // The first catalogue skin is applied, so the catalogue must not be empty. The returned
        // url is non-null and downloading it must yield some bytes.
        val catalogSkin = fanSkins.fetchSkinCatalog().skins.first()
        val applied = fanSkins.applySkin(SkinRef.CATALOG, catalogSkin.id)
        assertEquals(catalogSkin.id, applied.skinId)
        assertTrue(fanSkins.downloadSkin(applied.url!!).isNotEmpty())
    }
}
