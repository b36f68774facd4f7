package dev.dorravo.launcher.skins

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/** Растр скина в ARGB (строка за строкой); [pixels] заменяется целиком при undo / redo. */
class SkinImage(
    val width: Int,
    val height: Int,
    var pixels: IntArray,
) {
    fun pixelAt(x: Int, y: Int): Int = pixels[y * width + x]

    /**
     * Тонкие руки (slim): у модели Alex столбец x=54..55 (для 64 px) правой руки прозрачен.
     * Старый формат 64×32 всегда classic.
     */
    fun isSlim(): Boolean {
        if (height * 2 == width) return false
        val scale = width / 64
        val x = 54 * scale
        val y = 20 * scale
        return (pixelAt(x, y) ushr 24) == 0
    }

    companion object {
        /** PNG → растр; null, если байты не читаются как изображение. */
        fun decode(bytes: ByteArray): SkinImage? = runCatching {
            val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: return null
            val w = image.width
            val h = image.height
            SkinImage(w, h, image.getRGB(0, 0, w, h, null, 0, w))
        }.getOrNull()
    }
}
