package dev.dorravo.launcher.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Семантический тон компонентов:
 *  — [color]   полная насыщенность для текста/иконки;
 *  — [onColor] контрастный текст/иконка поверх сплошной заливки.
 */
enum class HfTone {
    /**
     * Both `when` getters are exhaustive, so a new entry needs a branch in each.
     */
    Neutral,
    Accent,   // mint
    Warning,  // gold
    Danger,   // danger
    Info,     // info
    Violet;

    /** Полная насыщенность — текст, иконка. */
    val color: Color get() = when (this) {
        Neutral -> HfColors.textSecondary
        Accent -> HfColors.mint
        Warning -> HfColors.gold
        Danger -> HfColors.danger
        Info -> HfColors.info
        // Violet has no HfColors token, so its shade is a literal here, like the Danger and Info
        // contrasts.
        Violet -> Color(0xFFA48BFA)
    }

    /** Контрастный текст/иконка на сплошной плашке этого тона. */
    val onColor: Color get() = when (this) {
        Neutral -> HfColors.bg
        Accent -> HfColors.onMint
        Warning -> HfColors.onGold
        Danger -> Color(0xFF3B0A0A)
        Info -> Color(0xFF042C40)
        Violet -> Color(0xFF1B1140)
    }
}
