package ui

import dev.dorravo.launcher.skins.MirrorSide
import dev.dorravo.launcher.skins.SkinFace
import dev.dorravo.launcher.skins.SkinLayer
import dev.dorravo.launcher.skins.SkinModel
import dev.dorravo.launcher.skins.SkinTexelLookup
import kotlin.test.Test
import kotlin.test.assertEquals

class SkinTexelLookupTest {
    @Test
    fun headFacePixelMapsToItsTexel() {
        // The face of the head (front, base layer) lies at 8..15 × 8..15 of the 64×64 skin.
        val face = SkinTexelLookup.lookup(MirrorSide.HEAD, SkinLayer.BASE, SkinModel.DEFAULT, false)
        assertEquals(8, face.u)
        assertEquals(8, face.v)
        assertEquals(8, face.width)
        // Pixel (3, 2) of the face is texel (11, 10), and that texel belongs back to the head's front.
        val region = SkinTexelLookup.regionAt(face.u + 3, face.v + 2, slim = false)!!
        assertEquals(MirrorSide.HEAD, region.owner)
        assertEquals(SkinFace.FRONT, region.kind)
        // The hat (outer layer) has its front at 40, 8.
        val hat = SkinTexelLookup.lookup(MirrorSide.HEAD, SkinLayer.OVERLAY, SkinModel.DEFAULT, false)
        assertEquals(40 to 8, hat.u to hat.v)
    }

    @Test
    fun mirroredLimbMapsToMirroredTexel() {
        // Right arm front: 44..47 × 20..31; left arm front: 36..39 × 52..63, read from the other edge.
        assertEquals(39 to 52, SkinTexelLookup.mirrorTexel(44, 20, slim = false))
        // Mirroring twice gives the starting texel back.
        assertEquals(44 to 20, SkinTexelLookup.mirrorTexel(39, 52, slim = false))
        // The outer side of the right leg (its right face) becomes the outer side of the left leg (its left face).
        val rightLegOuter = SkinTexelLookup.face(MirrorSide.RIGHT_LEG, SkinFace.RIGHT, SkinLayer.BASE, false)
        val leftLegOuter = SkinTexelLookup.face(MirrorSide.LEFT_LEG, SkinFace.LEFT, SkinLayer.BASE, false)
        // The leg's left edge maps to the other face's right edge, width - 1, on the same row, 5.
        assertEquals(leftLegOuter.x + leftLegOuter.width - 1 to leftLegOuter.y + 5, SkinTexelLookup.mirrorTexel(rightLegOuter.x, rightLegOuter.y + 5, slim = false))
        // Slim arms are 3 wide: the right arm's first front column goes to the left arm's third.
        assertEquals(38 to 52, SkinTexelLookup.mirrorTexel(44, 20, slim = true))
    }
}
