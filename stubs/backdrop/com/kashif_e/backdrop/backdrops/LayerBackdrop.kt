// Stand-in for the `com.kashif_e.backdrop` liquid-glass library (not served by any registry here).
// A layer backdrop records what the modified node draws, so glass surfaces can draw it again under themselves.
package com.kashif_e.backdrop.backdrops

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import com.kashif_e.backdrop.Backdrop

class LayerBackdrop internal constructor(val layer: GraphicsLayer) : Backdrop {
    /** Where the recorded node stands in the window. */
    var origin: Offset by mutableStateOf(Offset.Zero)
        internal set
}

@Composable
fun rememberLayerBackdrop(): LayerBackdrop {
    val layer = rememberGraphicsLayer()
    return remember(layer) { LayerBackdrop(layer) }
}

fun Modifier.layerBackdrop(backdrop: LayerBackdrop): Modifier =
    this
        .onGloballyPositioned { backdrop.origin = it.positionInRoot() }
        .drawWithContent {
            backdrop.layer.record { this@drawWithContent.drawContent() }
            drawLayer(backdrop.layer)
        }
