package dev.dorravo.launcher.ui.i18n

enum class AppLocale(
    val tag: String,
    val label: String,
) {
    RU("ru", "Русский"),
    EN("en", "English");

    companion object {
        fun fromTag(tag: String): AppLocale {
            return AppLocale.entries.firstOrNull { it.tag.equals(tag, ignoreCase = true) } ?: RU
        }
    }
}
