/*
 * Bundles four Vec values and four integers into one private immutable holder.
 */
package dev.dorravo.launcher.ui.components

private class FaceGeo(
    val p0: Vec,
    val u: Vec,
    val v: Vec,
    val n: Vec,
    val texX: Int,
    val texY: Int,
    val cols: Int,
    val rows: Int,
)
