/*
 * Checks strings against a pattern of 6 to 12 ASCII letters or digits, and filters collections to
 * valid ids, removing duplicates in first-seen order.
 */
package dev.dorravo.launcher.modrinth

object ProjectIdValidator {
    private val PROJECT_ID_PATTERN = Regex("^[0-9A-Za-z]{6,12}$")

    @JvmStatic
    fun filterValidProjectIds(ids: Collection<String>): List<String> =
        ids.filter { isValidProjectId(it) }.distinct()

    @JvmStatic
    fun isValidProjectId(id: String): Boolean = id.matches(PROJECT_ID_PATTERN)
}
