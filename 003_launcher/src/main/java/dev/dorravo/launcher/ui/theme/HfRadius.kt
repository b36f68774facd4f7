package dev.dorravo.launcher.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Corner radii and the shapes built from them.
object HfRadius {
    val sm: Dp = 8.dp
    val md: Dp = 10.dp
    val lg: Dp = 14.dp
    val xl: Dp = 18.dp

    val Small = RoundedCornerShape(sm)
    val Medium = RoundedCornerShape(md)
    val Card = RoundedCornerShape(lg)
    val Hero = RoundedCornerShape(xl)
    /**
     * 999.dp is past half of any realistic height. The shape clamps each corner to half the
     * shorter side, giving fully round ends.
     */
    val Pill = RoundedCornerShape(999.dp)

    // Те же формы под именами со строчной буквы, как их зовут экраны.
    @get:JvmName("smallAlias") val small get() = Small
    @get:JvmName("mediumAlias") val medium get() = Medium
    @get:JvmName("cardAlias") val card get() = Card
    @get:JvmName("heroAlias") val hero get() = Hero
    @get:JvmName("pillAlias") val pill get() = Pill
}
