/*
 * Maps five Inter weights, from regular to extrabold, to their font resources. Each getter only
 * reads the like-named property of the ResourceTypes.FontType passed in, so the caller decides
 * which accessor object supplies the fonts.
 */
package dev.dorravo.resources

import org.jetbrains.compose.resources.FontResource

/** Шрифты Inter по начертаниям (аксессоры из InterFontFiles.kt, файл шрифтов — composeResources/.../font). */
internal object InterFontFiles {
    fun getInterRegular(type: ResourceTypes.FontType): FontResource = type.inter_regular
    fun getInterMedium(type: ResourceTypes.FontType): FontResource = type.inter_medium
    fun getInterSemibold(type: ResourceTypes.FontType): FontResource = type.inter_semibold
    fun getInterBold(type: ResourceTypes.FontType): FontResource = type.inter_bold
    fun getInterExtrabold(type: ResourceTypes.FontType): FontResource = type.inter_extrabold
}
