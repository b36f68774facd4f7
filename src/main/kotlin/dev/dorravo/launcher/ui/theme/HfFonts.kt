package dev.dorravo.launcher.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

/** Семейства шрифтов лаунчера: основной текст набирается Inter (см. [interFontFamily]). */
object HfFonts {
    val body: FontFamily
        @Composable get() = interFontFamily()
}
