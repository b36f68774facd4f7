/*
 * Holds one grain dot: tile-fraction position, opacity and pixel radius.
 */
package dev.dorravo.launcher.ui.background

internal data class GrainSpeck(
    val x: Float,
    val y: Float,
    val alpha: Float,
    val radius: Float
)
