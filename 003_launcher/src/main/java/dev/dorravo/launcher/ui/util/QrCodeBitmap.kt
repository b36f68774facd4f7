package dev.dorravo.launcher.ui.util

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import b.a
import b.b_2
import b.c
import org.jetbrains.skia.Image
import kotlin.ranges.coerceIn

/**
 * Генерирует QR-код из строки (без сети). При любой ошибке возвращает null.
 */
fun qrCodeImageBitmap(data: String, sizePx: Int = 256): ImageBitmap? {
    if (data.isBlank()) return null
    return try {
        val moduleHint = (sizePx / 33).coerceIn(4, 12)
        val png = a.a(b_2(c.a).a().b().a(moduleHint).a(data))
        Image.makeFromEncoded(png).toComposeImageBitmap()
    } catch (_: Throwable) {
        null
    }
}
