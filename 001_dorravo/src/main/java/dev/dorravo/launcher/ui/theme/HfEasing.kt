/*
 * Holds two cubic Bézier easing curves for Compose animations, standard and emphasized.
 */
package dev.dorravo.launcher.ui.theme

import androidx.compose.animation.core.CubicBezierEasing

/** Courbes d'accélération. */
object HfEasing {
    val Standard = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)
    val Emphasized = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1.0f)
}
