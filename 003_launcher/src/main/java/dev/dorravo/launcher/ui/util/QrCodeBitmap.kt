/*
 * Builds a QR code image locally. ZXing encodes the string into a module matrix, each module is
 * scaled into a square block of RGBA pixels, and the pixels are passed to Compose through a Skia
 * image.
 */
package dev.dorravo.launcher.ui.util

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import kotlin.ranges.coerceIn

/**
 * Генерирует QR-код из строки (без сети). При любой ошибке возвращает null.
 */
fun qrCodeImageBitmap(data: String, sizePx: Int = 256): ImageBitmap? {
    if (data.isBlank()) return null
    return try {
        // Pixels per module, clamped to 4..12. The default 256 gives 256 / 33 = 7, so the final
        // side is matrix.width × 7 and need not equal sizePx.
        val moduleHint = (sizePx / 33).coerceIn(4, 12)
        // A width and height of 0 give a matrix of one cell per module, with a one-module quiet
        // zone.
        val matrix = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))
        val side = matrix.width * moduleHint
        val bitmap = Bitmap().apply { allocPixels(ImageInfo(side, side, ColorType.RGBA_8888, ColorAlphaType.PREMUL)) }
        val pixels = ByteArray(side * side * 4)
        for (y in 0 until side) for (x in 0 until side) {
            // Dark modules become black and light modules white.
            val v = if (matrix.get(x / moduleHint, y / moduleHint)) 0 else 255
            val i = (y * side + x) * 4
            // Alpha is always opaque, so the premultiplied and straight values are the same.
            pixels[i] = v.toByte(); pixels[i + 1] = v.toByte(); pixels[i + 2] = v.toByte(); pixels[i + 3] = 255.toByte()
        }
        bitmap.installPixels(pixels)
        Image.makeFromBitmap(bitmap).toComposeImageBitmap()
    } catch (_: Throwable) {
        null
    }
}
