// Stand-in for the `com.kashif_e.backdrop` liquid-glass library (not served by any registry here).
// Only the members the launcher calls; the glass is drawn as a plain blurred copy of the backdrop layer plus a tint.
package com.kashif_e.backdrop

import androidx.compose.ui.graphics.Color

/** Something glass can be drawn over. */
interface Backdrop

/** Collects the effects a glass surface asks for; [drawBackdrop] applies the plain ones (blur, colour, opacity). */
class BackdropEffectScope {
    var blurRadius: Float = 0f
    var brightness: Float = 0f
    var contrast: Float = 1f
    var saturation: Float = 1f
    var opacity: Float = 1f
    var lensHeight: Float = 0f
    var lensRefractionHeight: Float = 0f
    var depthEffect: Boolean = false

    internal val brightnessTint: Color
        get() = if (brightness >= 0f) Color.White.copy(alpha = brightness.coerceIn(0f, 1f))
        else Color.Black.copy(alpha = (-brightness).coerceIn(0f, 1f))
}
