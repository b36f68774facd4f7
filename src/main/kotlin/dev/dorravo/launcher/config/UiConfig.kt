package dev.dorravo.launcher.config

import kotlinx.serialization.Serializable

/** Настройки интерфейса: язык, анимации, фон, Liquid Glass. */
@Serializable
data class UiConfig(
    val locale: String = "ru",
    val animationsEnabled: Boolean = true,
    val performanceMode: Boolean = false,
    val reduceMotion: Boolean = false,
    val transitionDurationMs: Int = 180,
    val highContrast: Boolean = false,
    val transparentChrome: Boolean = true,
    val contentFontScale: Float = 1.0f,
    val liquidGlassMode: Boolean = false,
    val liquidGlass: LiquidGlassConfig = LiquidGlassConfig(),
    val background: BackgroundConfig = BackgroundConfig(),
    val lastServerAddress: String? = null,
    val avoidLinuxTiling: Boolean = false,
)
