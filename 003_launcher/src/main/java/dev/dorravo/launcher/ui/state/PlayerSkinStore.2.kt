package dev.dorravo.launcher.ui.state

import androidx.compose.ui.graphics.toComposeImageBitmap
import dev.dorravo.launcher.skins.SkinTexture
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/** Decodes skin image bytes into a [DecodedSkin]; null when the bytes cannot be decoded. */
fun decodeSkin(bytes: ByteArray): DecodedSkin? = runCatching {
    val image = Image.makeFromEncoded(bytes)
    val raster = Bitmap.makeFromImage(image)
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
        rgba[index * 4] = (pixel and 0xff).toByte()
        rgba[index * 4 + 1] = ((pixel shr 8) and 0xff).toByte()
        rgba[index * 4 + 2] = ((pixel shr 16) and 0xff).toByte()
        rgba[index * 4 + 3] = ((pixel ushr 24) and 0xff).toByte()
    }
    val image = Image.makeRaster(ImageInfo(64, 64, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL), rgba, 64 * 4)
    return DecodedSkin(
        bytes = byteArrayOf(),
        image = image.toComposeImageBitmap(),
        width = 64,
        height = 64,
        classic = slim ?: SkinTexture.isSlim(this),
        argb = argb
    )
}

/** Rebuilds a texture from a skin, from the file bytes when it has them. */
fun DecodedSkin.toTexture(): SkinTexture =
    if (bytes.isNotEmpty()) SkinTexture.fromPng(bytes) else SkinTexture.fromArgb(IntArray(64 * 64) { argb(it % 64, it / 64) })
