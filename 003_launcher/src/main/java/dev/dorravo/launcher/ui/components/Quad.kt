package dev.dorravo.launcher.ui.components

/** A skin face: its corner points, its normal, its color and the part it belongs to. */
internal class Quad(val part: Part, val points: Array<Vec>, val normal: Vec, val argb: Int)
