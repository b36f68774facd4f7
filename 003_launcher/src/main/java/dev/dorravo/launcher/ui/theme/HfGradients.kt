package dev.dorravo.launcher.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import kotlin.math.abs

/**
 * Shared gradients and placeholder cover colours.
 */
object HfGradients {
    val progress: Brush = Brush.horizontalGradient(listOf(HfColors.Mint, HfColors.Violet))

    // Colours picked from when stamping a coloured cover placeholder.
    private val coverPalette = listOf(
        HfColors.Mint, HfColors.Violet, Color(0xFF38BDF8),
        Color(0xFF2DD4BF), Color(0xFF6366F1), Color(0xFFE879F9),
        Color(0xFF22D3EE),
    )

    /**
     * Two distinct accent colours for a given seed; the same seed
     * always yields the same pair.
     */
    fun coverColors(seed: String): Pair<Color, Color> {
        // abs(Int.MIN_VALUE) is still negative, so that one hash maps to 0 to keep every palette
        // index non-negative.
        val h = seed.hashCode().let { if (it == Int.MIN_VALUE) 0 else abs(it) }
        val c1 = coverPalette[h % coverPalette.size]
        var c2 = coverPalette[(h / coverPalette.size) % coverPalette.size]
        // With seven distinct colours, adding 3 never lands back on c1's index: h = 8 gives 1 and
        // 1, then 11 % 7 = 4.
        if (c2 == c1) c2 = coverPalette[(h + 3) % coverPalette.size]
        return c1 to c2
    }

    /**
     * Cover background: a dark base tinted 10% toward [accent].
     */
    fun coverBase(accent: Color): Color = lerp(Color(0xFF0B111A), accent, 0.10f)
}
