/*
 * Holds two shared cubic-bezier easing curves for Compose animations.
 */
package dev.dorravo.launcher.ui.theme

import androidx.compose.animation.core.CubicBezierEasing

// Named easing curves.
object HfEasing {
    val Standard = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    val Emphasized = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)
    /**
     * JvmName avoids JVM getter clashes with the capitalised properties.
     */
    @get:JvmName("standardAlias") val standard get() = Standard
    @get:JvmName("emphasizedAlias") val emphasized get() = Emphasized
}
