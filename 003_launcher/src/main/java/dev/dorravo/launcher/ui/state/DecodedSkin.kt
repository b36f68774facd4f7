package dev.dorravo.launcher.ui.state

import androidx.compose.ui.graphics.ImageBitmap

class DecodedSkin(
    val bytes: ByteArray,
    val bitmap: ImageBitmap,
    val width: Int,
    val height: Int,
    /** True for slim-arm models. */
    val looksSlim: Boolean,
    /** ARGB pixels, row-major, read through [argb]. */
    val pixels: IntArray,
) {
    /** Legacy (64x32-style) skins are the ones whose height differs from their width. */
    val legacy: Boolean get() = height != width

    /**
     * ARGB sample at layout coordinates on the 64-wide canvas.
     * Out-of-range reads as transparent (0).
     */
    fun argb(
        x: Int,
        y: Int,
    ): Int {
        val h = if (legacy) 32 else 64
        // Legacy skins stop at row 31.
        if (x !in 0 until 64 || y !in 0 until h) return 0
        // The row stride is always 64, so pixels must hold 64-wide rows; (3, 2) reads index 2*64+3
        // = 131.
        return pixels[y * 64 + x]
    }
}
