/*
 * Holds a polygon's x and y coordinates, a sort depth and an ARGB colour.
 */
package dev.dorravo.launcher.ui.components

class Drawn(val xs: FloatArray, val ys: FloatArray, val depth: Float, val argb: Int)
