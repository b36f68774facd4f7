package dev.dorravo.launcher.ui.state

import dev.dorravo.launcher.profile.LauncherApiClient
import dev.dorravo.launcher.profile.CabinetSkin
import dev.dorravo.launcher.profile.MojangSkinFetcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import androidx.compose.ui.graphics.toComposeImageBitmap
import dev.dorravo.launcher.skins.SkinTexture
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * Holds the signed-in player's skin so any screen can render the avatar. Filled by [refresh]
 * and emptied by [clear].
 */
object PlayerSkinStore {

    private val _skin = MutableStateFlow<PlayerSkinState?>(null)
    val skin: StateFlow<PlayerSkinState?> = _skin.asStateFlow()

    private val mojang = MojangSkinFetcher()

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
    suspend fun refresh(client: LauncherApiClient): PlayerSkinState {
        // Not caught here: a failure fetching the skin propagates, and the previously published
        // skin stays unchanged.
        val skin: CabinetSkin = client.fetchSkin()
        val url = skin.url
        val image = if (url != null) {
            runCatching { withContext(Dispatchers.IO) { client.fetchBytes(url) } }.getOrNull()
                ?.let { withContext(Dispatchers.Default) { decodeSkin(it) } }
        } else {
            null
        }
        // A cabinet skin stays Custom even when its image could not be fetched or decoded, leaving
        // the image null.
        val state = if (skin.skinId != null) {
            // Custom skin set in the cabinet.
            PlayerSkinState(skin, image, SkinOrigin.Custom)
        } else {
            // Otherwise look the player up on Mojang.
            val licensed = username?.let { name ->
                runCatching { withContext(Dispatchers.IO) { mojang.fetchSkin(name) } }.getOrNull()
            }
            val chrome = licensed?.let { withContext(Dispatchers.Default) { decodeSkin(it.pngBytes) } }
            when {
                // A null username, a failed Mojang lookup or an undecodable PNG all fall back to
                // Default with no image.
                licensed != null && chrome != null ->
                    PlayerSkinState(skin, chrome, SkinOrigin.Mojang, licensed.isSlim)
                else -> PlayerSkinState(skin, null, SkinOrigin.Default)
            }
        }
        _skin.value = state
        return state
    }
}

/** Decodes skin image bytes into a [DecodedSkin]; null when the bytes cannot be decoded. */
fun decodeSkin(bytes: ByteArray): DecodedSkin? = runCatching {
    val image = Image.makeFromEncoded(bytes)
    val raster = Bitmap.makeFromImage(image)
    // Samples every scale-th pixel so rows always have 64 entries; a 128×128 skin gives scale 2
    // and 64 × 64 = 4096 entries.
    val scale = (image.width / 64).coerceAtLeast(1)
    val argb = IntArray(64 * (image.height / scale)) { index ->
        raster.getColor((index % 64) * scale, (index / 64) * scale)
    }
    val square = image.height == image.width
    // Slim arms leave these two pixels transparent.
    val inspectable = square && argb[20 * 64 + 54].ushr(24) == 0 && argb[31 * 64 + 55].ushr(24) == 0
    DecodedSkin(bytes, image.toComposeImageBitmap(), image.width, image.height, inspectable, argb)
}.getOrNull()

/** Wraps a texture as a [DecodedSkin] without file bytes; [slim] defaults to the texture's own detection. */
fun SkinTexture.toDecodedSkin(slim: Boolean? = null): DecodedSkin {
    val argb = pixels()
    val rgba = ByteArray(argb.size * 4)
    for (index in argb.indices) {
        val pixel = argb[index]
        // Stores each ARGB int as bytes B, G, R, A, matching the BGRA_8888 layout below.
        rgba[index * 4] = (pixel and 0xff).toByte()
        rgba[index * 4 + 1] = ((pixel shr 8) and 0xff).toByte()
        rgba[index * 4 + 2] = ((pixel shr 16) and 0xff).toByte()
        rgba[index * 4 + 3] = ((pixel ushr 24) and 0xff).toByte()
    }
    // Row stride is 64 pixels × 4 bytes = 256, so rgba must hold 64×64 pixels.
    val image = Image.makeRaster(ImageInfo(64, 64, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL), rgba, 64 * 4)
    return DecodedSkin(
        bytes = byteArrayOf(),
        bitmap = image.toComposeImageBitmap(),
        width = 64,
        height = 64,
        looksSlim = slim ?: SkinTexture.isSlim(this),
        pixels = argb
    )
}

/** Rebuilds a texture from a skin, from the file bytes when it has them. */
fun DecodedSkin.toTexture(): SkinTexture =
    if (bytes.isNotEmpty()) SkinTexture.fromPng(bytes) else SkinTexture.fromArgb(IntArray(64 * 64) { argb(it % 64, it / 64) })
