// Stand-in for the `com.kashif_e.backdrop` liquid-glass library (not served by any registry here).
// The effect calls only record their values; drawBackdrop draws blur, saturation, brightness and opacity.
package com.kashif_e.backdrop.effects

import com.kashif_e.backdrop.BackdropEffectScope

fun BackdropEffectScope.blur(radius: Float) {
    blurRadius = radius
}

fun BackdropEffectScope.colorControls(brightness: Float = 0f, contrast: Float = 1f, saturation: Float = 1f) {
    this.brightness = brightness
    this.contrast = contrast
    this.saturation = saturation
}

fun BackdropEffectScope.lens(heightPx: Float, refractionHeightPx: Float, depthEffectEnabled: Boolean = false) {
    lensHeight = heightPx
    lensRefractionHeight = refractionHeightPx
    depthEffect = depthEffectEnabled
}

fun BackdropEffectScope.opacity(alpha: Float) {
    opacity = alpha
}
