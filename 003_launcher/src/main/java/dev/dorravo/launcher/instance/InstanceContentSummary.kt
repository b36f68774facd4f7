/*
 * Holds the scanner's sorted entries and derives per-category lists and the enabled count by
 * filtering them on each call.
 */
package dev.dorravo.launcher.instance

data class InstanceContentSummary(
    val entries: List<InstanceContentEntry>
) {
    fun byCategory(type: ContentType2): List<InstanceContentEntry> =
        entries.filter { it.category == type }

    fun countEnabled(): Int = entries.count { it.enabled }

    companion object {
        @JvmStatic
        fun of(entries: List<InstanceContentEntry>): InstanceContentSummary =
            InstanceContentSummary(entries)
    }
}
