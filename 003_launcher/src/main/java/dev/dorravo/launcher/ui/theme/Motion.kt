package dev.dorravo.launcher.ui.theme

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import dev.dorravo.launcher.config.UiConfig

/**
 * Глобальные настройки анимаций из [dev.dorravo.launcher.config.UiConfig].
 * Учитывает **`ui.reduceMotion`** — при нём анимации выключаются целиком.
 */

/** Включены ли анимации; используется вместе с [hfTween] / [tabTransitionMs]. */
val LocalHfMotion: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/**
 * reduceMotion overrides both flags. Otherwise a positive transitionDurationMs alone turns motion
 * on, even with animationsEnabled false.
 */
fun motionEnabled(ui: UiConfig): Boolean =
    !ui.reduceMotion && (ui.animationsEnabled || ui.transitionDurationMs > 0)

/**
 * The duration is clamped to 0..500 ms, so 900 gives 500 and a negative value gives 0.
 */
fun tabTransitionMs(ui: UiConfig): Int =
    if (motionEnabled(ui)) ui.transitionDurationMs.coerceIn(0, 500) else 0

/** [tween] только если анимации глобально включены; иначе [snap]. */
fun <T> hfTween(enabled: Boolean, durationMs: Int = 180): FiniteAnimationSpec<T> =
    if (enabled) tween(durationMillis = durationMs, easing = HfEasing.standard)
    else snap()
