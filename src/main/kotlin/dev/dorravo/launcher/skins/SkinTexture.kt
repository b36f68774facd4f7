/*
 * Holds a 64×64 ARGB skin as a private row-major IntArray and edits it one pixel at a time.
 * Instances come only from companion factories, and pixels() hands out a copy, so no caller shares
 * the buffer. Filling, clearing, the mannequin and the legacy 64×32 upgrade all take their
 * rectangles from SkinTexelLookup faces. toPng encodes the array as it stands.
 */
package dev.dorravo.launcher.skins

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** Текстура скина 64×64 в ARGB, строка за строкой; правится по пикселю (редактор скинов). */
class SkinTexture private constructor(private val argb: IntArray) {
    /** Копия всех пикселей. */
    fun pixels(): IntArray = argb.copyOf()

    /**
     * Coordinates off the texture read as 0, which is fully transparent, rather than throwing.
     */
    fun pixelAt(x: Int, y: Int): Int = if (x in 0 until SIZE && y in 0 until SIZE) argb[y * SIZE + x] else 0

    fun writePixel(x: Int, y: Int, color: Int) {
        // Writes outside 0..63 are dropped silently, so callers may pass unchecked neighbour or
        // mirror coordinates.
        if (x in 0 until SIZE && y in 0 until SIZE) argb[y * SIZE + x] = color
    }

    /**
     * Заливка: перекрашивает связную область того же цвета, что у (x, y), не выходя за грань [region].
     * true — что-то изменилось.
     */
    fun paintPixel(x: Int, y: Int, color: Int, region: SkinRegion): Boolean {
        if (!region.contains(x, y)) return false
        val from = pixelAt(x, y)
        // This check also keeps the loop finite: if the new colour equalled the old one, painted
        // pixels would still match and be pushed again forever.
        if (from == color) return false
        // An explicit stack replaces recursion, so fill depth does not depend on the call stack.
        val stack = ArrayDeque<Pair<Int, Int>>()
        stack.addLast(x to y)
        while (stack.isNotEmpty()) {
            val (px, py) = stack.removeLast()
            // Neighbours are pushed unchecked and filtered here; a painted pixel no longer equals
            // from, so each pixel is painted at most once.
            if (!region.contains(px, py) || pixelAt(px, py) != from) continue
            writePixel(px, py, color)
            stack.addLast(px + 1 to py)
            stack.addLast(px - 1 to py)
            stack.addLast(px to py + 1)
            stack.addLast(px to py - 1)
        }
        return true
    }

    /** Стереть весь слой [layer]. */
    fun clearLayer(layer: SkinLayer, slim: Boolean) {
        // With slim true the arm faces are 3 px wide, so the fourth arm column is left untouched.
        for (region in SkinTexelLookup.regions(slim)) {
            if (region.layer != layer) continue
            for (py in region.y until region.y + region.height) {
                for (px in region.x until region.x + region.width) writePixel(px, py, 0)
            }
        }
    }

    /** PNG 64×64. */
    fun toPng(): ByteArray {
        val image = BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, SIZE, SIZE, argb, 0, SIZE)
        // use closes the stream after the bytes are taken.
        return ByteArrayOutputStream().use { out ->
            ImageIO.write(image, "png", out)
            out.toByteArray()
        }
    }

    companion object {
        const val SIZE = 64

        fun blank(): SkinTexture = SkinTexture(IntArray(SIZE * SIZE))

        fun fromArgb(pixels: IntArray): SkinTexture {
            require(pixels.size == SIZE * SIZE) { "Skin texture must be 64x64" }
            // The array is copied, so later changes to the caller's array do not reach the
            // texture.
            return SkinTexture(pixels.copyOf())
        }

        fun fromPixels(pixels: IntArray): SkinTexture = fromArgb(pixels)

        /**
         * PNG → текстура. Старый формат 64×32 дополняется до 64×64: левые конечности копируются с
         * правых (как это делает игра); HD-скины уменьшаются выборкой каждого n-го пикселя.
         */
        fun fromPng(bytes: ByteArray): SkinTexture {
            val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: error("Not an image")
            // A 128-wide HD skin gives scale 2 and samples every second pixel; a 64×32 skin gives
            // scale 1 and rows 32.
            val scale = (image.width / SIZE).coerceAtLeast(1)
            val rows = (image.height / scale).coerceAtMost(SIZE)
            val texture = blank()
            for (y in 0 until rows) for (x in 0 until SIZE) {
                texture.argb[y * SIZE + x] = image.getRGB(x * scale, y * scale)
            }
            // For a legacy skin, left limbs are copied face by face from the right ones,
            // unmirrored: the right arm front at (44,20), 4×12, lands at the left arm front
            // (36,52).
            if (rows == 32) {
                for ((from, to) in listOf(MirrorSide.RIGHT_ARM to MirrorSide.LEFT_ARM, MirrorSide.RIGHT_LEG to MirrorSide.LEFT_LEG)) {
                    for (kind in SkinFace.entries) {
                        val src = SkinTexelLookup.face(from, kind, SkinLayer.BASE, false)
                        val dst = SkinTexelLookup.face(to, kind, SkinLayer.BASE, false)
                        for (py in 0 until src.height) for (px in 0 until src.width) {
                            texture.writePixel(dst.x + px, dst.y + py, texture.pixelAt(src.x + px, src.y + py))
                        }
                    }
                }
            }
            return texture
        }

        /** Тонкие руки: у модели Alex столбцы 54–55 правой руки (строки 20–31) прозрачны. */
        fun isSlim(texture: SkinTexture): Boolean =
            (20..31).all { y -> texture.pixelAt(54, y) ushr 24 == 0 && texture.pixelAt(55, y) ushr 24 == 0 }

        /** Манекен: основной слой всех частей залит ровными цветами (кожа, рубашка, штаны). */
        fun mannequin(slim: Boolean): SkinTexture {
            // Only base-layer faces are filled, so the overlay stays transparent; the arms share
            // the torso colour.
            val texture = blank()
            for (region in SkinTexelLookup.regions(slim)) {
                if (region.layer != SkinLayer.BASE) continue
                val color = when (region.owner) {
                    MirrorSide.HEAD -> 0xFFC8A080.toInt()
                    MirrorSide.BODY, MirrorSide.RIGHT_ARM, MirrorSide.LEFT_ARM -> 0xFF2BA3A0.toInt()
                    MirrorSide.RIGHT_LEG, MirrorSide.LEFT_LEG -> 0xFF3B3F8C.toInt()
                }
                for (py in region.y until region.y + region.height) {
                    for (px in region.x until region.x + region.width) texture.writePixel(px, py, color)
                }
            }
            return texture
        }
    }
}
