/*
 * Serializable settings for the window background: a mode, a gradient preset with its intensity,
 * and a user image with blur, dim and saturation values.
 */
package dev.dorravo.launcher.config

import kotlinx.serialization.Serializable

@Serializable
enum class BackgroundMode { GRADIENT, IMAGE }

/** Фон окна: градиент из пресета или картинка пользователя. */
@Serializable
data class BackgroundConfig(
    val mode: BackgroundMode = BackgroundMode.GRADIENT,
    val gradientPreset: GradientPreset = GradientPreset.AURORA,
    val gradientIntensity: Float = 1.0f,
    val imagePath: String? = null,
    val imageBlurDp: Int = 0,
    val imageDim: Float = 0.35f,
    val imageSaturation: Float = 1.0f,
)
