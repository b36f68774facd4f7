/*
 * Checks SkinTexture on PNGs built in memory. A 64×32 legacy skin is brought to the 64×64 layout
 * with its left limbs copied from the right ones, and slim arms are detected from transparent arm
 * pixels.
 */
package ui

import dev.dorravo.launcher.skins.SkinTexture
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SkinTextureTest {
    private fun png(width: Int, height: Int, paint: (BufferedImage) -> Unit): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        paint(image)
        return ByteArrayOutputStream().use { ImageIO.write(image, "png", it); it.toByteArray() }
    }

    @Test
    fun legacySkinGetsLeftLimbsFromRightOnes() {
        // 0xFFFF0000 is a Long literal beyond Int range, so toInt gives opaque red as the signed
        // ARGB int that setRGB and pixelAt use.
        val red = 0xFFFF0000.toInt()
        // A 64×32 skin with the right arm's front (44, 20) painted.
        val texture = SkinTexture.fromPng(png(64, 32) { it.setRGB(44, 20, red) })
        assertEquals(red, texture.pixelAt(44, 20))
        // The left arm's front starts at (36, 52): the legacy skin's right arm is copied there.
        assertEquals(red, texture.pixelAt(36, 52))
        // The result has 64×64 = 4096 pixels, although the source had only 32 rows.
        assertEquals(64 * 64, texture.pixels().size)
    }

    @Test
    fun slimSkinIsDetectedByItsTransparentArmColumns() {
        val opaque = png(64, 64) { img -> for (y in 0 until 64) for (x in 0 until 64) img.setRGB(x, y, 0xFF808080.toInt()) }
        assertFalse(SkinTexture.isSlim(SkinTexture.fromPng(opaque)))
        val slim = png(64, 64) { img ->
            for (y in 0 until 64) for (x in 0 until 64) if (!(x in 54..55 && y in 20..31)) img.setRGB(x, y, 0xFF808080.toInt())
        }
        assertTrue(SkinTexture.isSlim(SkinTexture.fromPng(slim)))
    }
}
