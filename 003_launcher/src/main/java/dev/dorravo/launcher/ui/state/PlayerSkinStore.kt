package dev.dorravo.launcher.ui.state

import dev.dorravo.launcher.profile.CabinetClient
import dev.dorravo.launcher.profile.CabinetSkin
import dev.dorravo.launcher.profile.MojangClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the signed-in player's skin so any screen can render the avatar. Filled by [refresh]
 * and emptied by [clear].
 */
object PlayerSkinStore {

    private val _skin = MutableStateFlow<PlayerSkinState?>(null)
    val skin: StateFlow<PlayerSkinState?> = _skin.asStateFlow()

    private val mojang = MojangClient()

    /** In-game name, used to look the account up on Mojang. */
    @Volatile
    var username: String? = null

    /** Drops the cached skin. */
    fun clear() {
        _skin.value = null
    }

    /**
     * Fetches the cabinet's skin for the current session and publishes it. Failures while
     * downloading the skin image or looking the player up on Mojang are swallowed and fall back
     * to the default state.
     */
    suspend fun refresh(client: CabinetClient): PlayerSkinState {
        val skin: CabinetSkin = client.fetchSkin()
        val url = skin.url
        val image = if (url != null) {
            runCatching { withContext(Dispatchers.IO) { client.downloadSkin(url) } }.getOrNull()
                ?.let { withContext(Dispatchers.Default) { decodeSkin(it) } }
        } else {
            null
        }
        val state = if (skin.skinId != null) {
            // Custom skin set in the cabinet.
            PlayerSkinState(skin, image, SkinOrigin.Custom)
        } else {
            // Otherwise look the player up on Mojang.
            val licensed = username?.let { name ->
                runCatching { withContext(Dispatchers.IO) { mojang.fetchProfile(name) } }.getOrNull()
            }
            val chrome = licensed?.let { withContext(Dispatchers.Default) { decodeSkin(it.skinBytes()) } }
            when {
                licensed != null && chrome != null ->
                    PlayerSkinState(skin, chrome, SkinOrigin.Mojang, licensed.isLegitimate())
                else -> PlayerSkinState(skin, null, SkinOrigin.Default)
            }
        }
        _skin.value = state
        return state
    }
}
