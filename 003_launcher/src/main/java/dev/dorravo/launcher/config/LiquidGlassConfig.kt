package dev.dorravo.launcher.config

import kotlinx.serialization.Serializable

/**
 * All five Liquid Glass rendering parameters in one DTO.
 */
@Serializable
data class LiquidGlassConfig(
    val blur: Float = 1.0f,
    val refraction: Float = 1.0f,
    val opacity: Float = 0.92f,
    val highlight: Float = 0.38f,
    val tint: Float = 0.65f,
)
