/*
 * Picks the AppStrings table for an AppLocale and hands it to composables through a static
 * composition local that appStrings() reads; it also turns source codes into Russian or English
 * labels.
 */
package dev.dorravo.launcher.ui.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

fun stringsFor(locale: AppLocale): AppStrings = when (locale) {
    AppLocale.RU -> stringsRu
    AppLocale.EN -> stringsEn
}

/**
 * Any source code other than the three listed, including unknown ones, gets the else label.
 */
internal fun sourceLabel(source: String): String = when (source) {
    "modrinth" -> "Modrinth App"
    "managed" -> "установлена лаунчером"
    "configured" -> "указана вручную"
    else -> "найдена на ПК"
}

internal fun sourceLabelEn(source: String): String = when (source) {
    "modrinth" -> "Modrinth App"
    "managed" -> "installed by launcher"
    "configured" -> "manual path"
    else -> "found on system"
}

/**
 * Composables outside any ProvideAppLocale get the Russian table.
 */
val LocalStrings = staticCompositionLocalOf<AppStrings> { stringsRu }

@Composable
fun ProvideAppLocale(locale: AppLocale, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalStrings provides stringsFor(locale), content = content)
}

@Composable
fun appStrings(): AppStrings = LocalStrings.current
