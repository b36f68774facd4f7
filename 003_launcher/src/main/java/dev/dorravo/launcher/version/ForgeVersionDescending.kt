/*
 * Sorts Forge version strings in reverse natural order.
 */
package dev.dorravo.launcher.version

// Orders strings descending.
class ForgeVersionDescending : Comparator<String> {
    /**
     * The swapped arguments put larger strings first.
     */
    override fun compare(o1: String, o2: String): Int =
        compareValues(o2, o1)
}
