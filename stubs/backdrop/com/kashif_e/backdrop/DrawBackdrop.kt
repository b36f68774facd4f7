// Stand-in for the `com.kashif_e.backdrop` liquid-glass library (not served by any registry here).
// drawBackdrop: clips to the shape, draws the recorded backdrop layer blurred and tinted, the surface,
// a soft shadow and a highlight rim; no refraction (lens) is rendered.
package com.kashif_e.backdrop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import com.kashif_e.backdrop.backdrops.LayerBackdrop
import com.kashif_e.backdrop.highlight.Highlight
import com.kashif_e.backdrop.shadow.InnerShadow
import com.kashif_e.backdrop.shadow.Shadow

fun Modifier.drawBackdrop(
    backdrop: Backdrop,
    shape: () -> Shape,
    effects: BackdropEffectScope.() -> Unit = {},
    highlight: (() -> Highlight?)? = null,
    shadow: (() -> Shadow?)? = null,
    innerShadow: (() -> InnerShadow?)? = null,
    onDrawSurface: DrawScope.() -> Unit = {},
): Modifier = composed {
    var position by remember { mutableStateOf(Offset.Zero) }
    val glassLayer = rememberGraphicsLayer()
    this
        .onGloballyPositioned { position = it.positionInRoot() }
        .drawWithContent {
            val fx = BackdropEffectScope().apply(effects)
            val outline = shape().createOutline(size, layoutDirection, this)
            shadow?.invoke()?.let { s ->
                val r = s.radius.toPx()
                for (i in 1..3) {
                    val grow = r * i / 3f
                    translate(0f, grow / 3f) {
                        drawOutline(outline, s.color.copy(alpha = s.color.alpha / 6f), style = Stroke(width = grow))
                    }
                }
            }
            val clip = Path().apply { addOutline(outline) }
            clipPath(clip) {
                if (backdrop is LayerBackdrop && backdrop.layer.size.width > 0) {
                    glassLayer.renderEffect =
                        if (fx.blurRadius > 0f) BlurEffect(fx.blurRadius, fx.blurRadius, TileMode.Clamp) else null
                    glassLayer.colorFilter =
                        if (fx.saturation != 1f) ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(fx.saturation) }) else null
                    glassLayer.alpha = fx.opacity.coerceIn(0f, 1f)
                    glassLayer.record(backdrop.layer.size) { drawLayer(backdrop.layer) }
                    val o = backdrop.origin - position
                    translate(o.x, o.y) { drawLayer(glassLayer) }
                }
                if (fx.brightness != 0f) drawRect(fx.brightnessTint)
                onDrawSurface()
                innerShadow?.invoke()?.let { s ->
                    drawOutline(outline, Color.Black.copy(alpha = s.alpha), style = Stroke(width = s.radius.toPx() * 2f))
                }
            }
            highlight?.invoke()?.let { h ->
                drawOutline(outline, h.color.copy(alpha = h.alpha), style = Stroke(width = h.width.toPx()))
            }
            drawContent()
        }
}
