/*
 * Defines corner radius sizes and the rounded shapes built from them; at 999.dp, Pill's corners
 * are clamped to half the shape's height.
 */
package dev.dorravo.launcher.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object HfRadius {
    val sm = 8.dp
    val md = 10.dp
    val lg = 14.dp
    val xl = 18.dp

    val Small = RoundedCornerShape(sm)
    val Medium = RoundedCornerShape(md)
    val Card = RoundedCornerShape(lg)
    val Hero = RoundedCornerShape(xl)
    val Pill = RoundedCornerShape(999.dp)
}
