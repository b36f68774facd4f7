package dev.dorravo.launcher.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Horizon Frontier colour palette: dark navy surfaces with a mint
 * accent and a violet secondary accent.
 *
 * OnMint is dark ink used for text/icons on solid mint fills; OnGold
 * likewise for gold fills.
 */
object HfColors {
    // Surfaces
    val Bg = Color(0xFF070A10)           // App background
    val BgElevated = Color(0xFF0B1018)
    val Surface1 = Color(0xFF10151F)
    val Surface2 = Color(0xFF161D29)
    val Surface3 = Color(0xFF0A0E15)
    /**
     * Card is the same value as Surface1, so changing Surface1 also restyles cards.
     */
    val Card = Surface1
    val CardHover = Color(0xFF18202D)

    // Hairlines
    val Hairline = Color(0x12FFFFFF)     // ~7% white
    val HairlineStrong = Color(0x1FFFFFFF) // ~12% white
    /**
     * Border follows Hairline, so both change together.
     */
    val Border = Hairline

    // Text
    val Text = Color(0xFFEEF3F8)
    val TextSecondary = Color(0xFFB7C2D2)
    val Muted = Color(0xFF8A97AB)
    val Faint = Color(0xFF5B677A)

    // Mint accent
    val Mint = Color(0xFF2BE3AA)
    val MintDim = Color(0xFF1FB889)
    val OnMint = Color(0xFF04241A)

    // Violet secondary accent
    val Violet = Color(0xFF7C5CF6)

    // Aurora accent family
    val AuroraTeal = Color(0xFF2DD4BF)
    val AuroraGreen = Color(0xFF34D399)
    /**
     * Same value as Violet, so the aurora family shares the secondary accent.
     */
    val AuroraViolet = Violet

    // Gold: solid fill + dark ink
    val Gold = Color(0xFFFBBF24)
    val OnGold = Color(0xFF3A2600)

    // Semantic
    val Danger = Color(0xFFFF6B6B)
    val Info = Color(0xFF38BDF8)
    /**
     * Success and Warning reuse Mint and Gold, so OnMint and OnGold also serve as ink on these
     * fills.
     */
    val Success = Mint
    val Warning = Gold

    // Те же цвета под именами со строчной буквы, как их зовут экраны.
    @get:JvmName("bgAlias") val bg get() = Bg
    @get:JvmName("bgElevatedAlias") val bgElevated get() = BgElevated
    @get:JvmName("surface1Alias") val surface1 get() = Surface1
    @get:JvmName("surface2Alias") val surface2 get() = Surface2
    @get:JvmName("surface3Alias") val surface3 get() = Surface3
    @get:JvmName("cardAlias") val card get() = Card
    @get:JvmName("cardHoverAlias") val cardHover get() = CardHover
    @get:JvmName("hairlineAlias") val hairline get() = Hairline
    @get:JvmName("hairlineStrongAlias") val hairlineStrong get() = HairlineStrong
    @get:JvmName("borderAlias") val border get() = Border
    @get:JvmName("textAlias") val text get() = Text
    @get:JvmName("textSecondaryAlias") val textSecondary get() = TextSecondary
    @get:JvmName("mutedAlias") val muted get() = Muted
    @get:JvmName("faintAlias") val faint get() = Faint
    @get:JvmName("mintAlias") val mint get() = Mint
    @get:JvmName("mintDimAlias") val mintDim get() = MintDim
    @get:JvmName("onMintAlias") val onMint get() = OnMint
    @get:JvmName("violetAlias") val violet get() = Violet
    @get:JvmName("auroraTealAlias") val auroraTeal get() = AuroraTeal
    @get:JvmName("auroraGreenAlias") val auroraGreen get() = AuroraGreen
    @get:JvmName("auroraVioletAlias") val auroraViolet get() = AuroraViolet
    @get:JvmName("goldAlias") val gold get() = Gold
    @get:JvmName("onGoldAlias") val onGold get() = OnGold
    @get:JvmName("dangerAlias") val danger get() = Danger
    @get:JvmName("infoAlias") val info get() = Info
    @get:JvmName("successAlias") val success get() = Success
    @get:JvmName("warningAlias") val warning get() = Warning
}
