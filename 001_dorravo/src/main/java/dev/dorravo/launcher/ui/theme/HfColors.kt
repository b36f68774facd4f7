/*
 * Defines the launcher's dark palette as Compose Color constants, grouped into surfaces, borders,
 * text, accents and semantic roles; several names alias another entry, so they always share its
 * value.
 */
package dev.dorravo.launcher.ui.theme

import androidx.compose.ui.graphics.Color

object HfColors {
    // Surfaces
    val Bg = Color(0xFF070A10)
    val BgElevated = Color(0xFF0B1018)
    val Surface1 = Color(0xFF10151F)
    val Surface2 = Color(0xFF161D29)
    val Surface3 = Color(0xFF0A0E15)
    val Card = Surface1
    val CardHover = Color(0xFF18202D)

    // Bordures
    val Hairline = Color(0x12FFFFFF)
    val HairlineStrong = Color(0x1FFFFFFF)
    /**
     * Has the same value as Hairline but is a separate constant, so changing one leaves the other
     * as it is.
     */
    val Border = Color(0x12FFFFFF)

    // Texte
    val Text = Color(0xFFEEF3F8)
    val TextSecondary = Color(0xFFB7C2D2)
    val Muted = Color(0xFF8A97AB)
    val Faint = Color(0xFF5B677A)

    // Accents
    val Mint = Color(0xFF2BE3AA)
    val MintDim = Color(0xFF1FB889)
    val OnMint = Color(0xFF04241A)
    val Violet = Color(0xFF7C5CF6)
    val AuroraTeal = Color(0xFF2DD4BF)
    val AuroraGreen = Color(0xFF34D399)
    val AuroraViolet = Violet

    // Sémantiques
    val Gold = Color(0xFFFBBF24)
    val OnGold = Color(0xFF3A2600)
    val Danger = Color(0xFFFF6B6B)
    val Info = Color(0xFF38BDF8)
    val Success = Mint
    val Warning = Gold
}
