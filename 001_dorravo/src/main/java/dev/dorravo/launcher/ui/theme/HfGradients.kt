/*
 * Builds gradients and cover tints: a fixed mint-to-violet progress brush, plus a repeatable
 * accent pair and a dark base colour derived from a string seed.
 */
package dev.dorravo.launcher.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

object HfGradients {
    val progress: Brush = Brush.horizontalGradient(listOf(HfColors.Mint, HfColors.Violet))

    private val coverPalette = listOf(
        HfColors.Mint, HfColors.Violet, HfColors.Info, HfColors.AuroraTeal,
        Color(0xFF6366F1), Color(0xFFE879F9), Color(0xFF22D3EE),
    )

    /** Paire d'accents déterministe pour une couverture, dérivée de [seed]. */
    fun coverColors(seed: String): Pair<Color, Color> {
        // abs(Int.MIN_VALUE) stays negative, so it is mapped to 0 to keep the indices in range.
        val h = seed.hashCode().let { if (it == Int.MIN_VALUE) 0 else kotlin.math.abs(it) }
        val a = coverPalette[h % coverPalette.size]
        // For example, h = 10 gives a = index 3 and b = index 10 / 7 % 7 = 1.
        var b = coverPalette[(h / coverPalette.size) % coverPalette.size]
        // On a clash, the index moves ahead by 3 modulo 7.
        if (b == a) b = coverPalette[(h + 3) % coverPalette.size]
        return a to b
    }

    /** Teinte sombre d'une couverture, dérivée de son accent. */
    fun coverBase(accent: Color): Color = lerp(Color(0xFF0B111A), accent, 0.10f)
}
