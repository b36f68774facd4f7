/*
 * Renders a flat front view of a skin onto a Compose canvas. The composable passes its arguments
 * to drawSkin, which scales a texel grid to fit the canvas, gets each part's front rectangle per
 * layer from SkinTexelLookup, and copies that rectangle from the bitmap without filtering. Legacy
 * skins get the base layer only, reuse the right limbs for the left ones, and have their head
 * overlay drawn last.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import dev.dorravo.launcher.skins.MirrorSide
import dev.dorravo.launcher.skins.SkinLayer
import dev.dorravo.launcher.skins.SkinModel
import dev.dorravo.launcher.skins.SkinTexelLookup
import dev.dorravo.launcher.ui.state.DecodedSkin
import kotlin.math.floor
import kotlin.math.min

@Composable
fun SkinFrontPreview(
    skin: DecodedSkin, slim: Boolean, modifier: Modifier = Modifier, overlay: Boolean = true,
) {
    Canvas(modifier) { drawSkin(slim, skin, overlay, this) }
}

private fun drawSkin(slim: Boolean, skin: DecodedSkin, overlay: Boolean, scope: DrawScope) {
    // Logical grid of (8 + 2 * armW) wide x 32 tall: right arm | torso(8) | left arm.
    // Arms are `armW` wide (4 classic, 3 slim).
    val armW = if (slim) 3 else 4
    val w = (8 + 2 * armW).toFloat()
    val h = 32f
    // A whole-number scale keeps texels square. For example, a 160x320 canvas with classic arms
    // gives min(160/16, 320/32) = 10, and a tiny canvas still draws at scale 1.
    val scale = floor(min(scope.size.width / w, scope.size.height / h)).coerceAtLeast(1f)
    // Centres the grid. A slim grid at scale 10 on a 160-wide canvas leaves (160 - 140) / 2 = 10
    // pixels on each side.
    val ox = (scope.size.width - w * scale) / 2f
    val oy = (scope.size.height - h * scale) / 2f

    // Logical (unscaled) x/y of each front quad.
    val front = listOf(
        MirrorSide.HEAD to (armW to 0),
        MirrorSide.BODY to (armW to 8),
        MirrorSide.RIGHT_ARM to (0 to 8),
        MirrorSide.LEFT_ARM to ((8 + armW) to 8),
        MirrorSide.RIGHT_LEG to (armW to 20),
        MirrorSide.LEFT_LEG to ((armW + 4) to 20),
    )

    val layers = if (overlay && !skin.legacy) SkinLayer.entries else listOf(SkinLayer.BASE)
    // Lookup coordinates assume a 64-wide texture, so a 128-wide bitmap gives a factor of 2.
    // Integer division gives 0 for widths below 64.
    val scaleBitmap = skin.width / 64
    // Layers are the outer loop, so every part of one layer is drawn before the next layer, in the
    // order of SkinLayer.entries.
    for (layer in layers) {
        for ((side, pos) in front) {
            if (skin.legacy && layer == SkinLayer.OVERLAY && side != MirrorSide.HEAD) continue
            // Legacy skins have no left limbs; the right ones are used instead.
            val legacyMirror = skin.legacy && (side == MirrorSide.LEFT_ARM || side == MirrorSide.LEFT_LEG)
            val quad = SkinTexelLookup.lookup(
                if (legacyMirror) side.mirror()!! else side,
                layer,
                SkinModel.DEFAULT,
                slim,
            )
            // The source rectangle is in bitmap pixels. The destination is the part's grid
            // position and size multiplied by the scale.
            scope.drawImage(
                image = skin.bitmap,
                srcOffset = IntOffset(quad.u * scaleBitmap, quad.v * scaleBitmap),
                srcSize = IntSize(quad.width * scaleBitmap, quad.height * scaleBitmap),
                dstOffset = IntOffset(
                    (ox + pos.first * scale).toInt(),
                    (oy + pos.second * scale).toInt()
                ),
                dstSize = IntSize(
                    (quad.width * scale).toInt(),
                    (quad.height * scale).toInt()
                ),
                filterQuality = FilterQuality.None,
            )
        }
    }
    // Legacy skins only carry an overlay for the head.
    if (skin.legacy && overlay) {
        val hat = SkinTexelLookup.lookup(MirrorSide.HEAD, SkinLayer.OVERLAY, SkinModel.DEFAULT, slim)
        // The hat covers the head at grid (armW, 0) and is 8 texels square.
        scope.drawImage(
            image = skin.bitmap,
            srcOffset = IntOffset(hat.u * scaleBitmap, hat.v * scaleBitmap),
            srcSize = IntSize(hat.width * scaleBitmap, hat.height * scaleBitmap),
            dstOffset = IntOffset(
                (ox + armW * scale).toInt(),
                oy.toInt()
            ),
            dstSize = IntSize(
                (8f * scale).toInt(),
                (8f * scale).toInt()
            ),
            filterQuality = FilterQuality.None,
        )
    }
}
