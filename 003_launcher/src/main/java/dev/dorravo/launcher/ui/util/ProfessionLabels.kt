/*
 * Turns a profession id into a display label from the English or Russian table, and falls back to
 * the id with its first letter capitalized when the table has no entry.
 */
package dev.dorravo.launcher.ui.util

import dev.dorravo.launcher.ui.i18n.AppLocale

private val professionRu = mapOf(
    "blacksmith" to "Кузнец",
    "farmer" to "Фермер",
    "merchant" to "Торговец",
    "librarian" to "Библиотекарь",
    "warrior" to "Воин",
    "miner" to "Шахтёр",
    "alchemist" to "Алхимик",
    "archer" to "Лучник",
    "cook" to "Повар",
)

private val professionEn = mapOf(
    "blacksmith" to "Blacksmith",
    "farmer" to "Farmer",
    "merchant" to "Merchant",
    "librarian" to "Librarian",
    "warrior" to "Warrior",
    "miner" to "Miner",
    "alchemist" to "Alchemist",
    "archer" to "Archer",
    "cook" to "Cook",
)

fun professionLabel(id: String, locale: AppLocale): String {
    // Lowercasing lets "MINER" match the "miner" key, while the fallback keeps the original id, so
    // "paladin" becomes "Paladin".
    val key = id.lowercase()
    // Every locale other than EN reads the Russian table.
    return (if (locale == AppLocale.EN) professionEn else professionRu)[key]
        ?: id.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
}
