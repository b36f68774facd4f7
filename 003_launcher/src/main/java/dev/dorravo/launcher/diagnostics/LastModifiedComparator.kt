/*
 * Orders paths by last-modified time with the arguments swapped. Reading each time can throw
 * IOException.
 */
package dev.dorravo.launcher.diagnostics

import java.nio.file.Path
import kotlin.comparisons.compareValues
import kotlin.io.path.getLastModifiedTime

/** Newest first. */
class LastModifiedComparator : Comparator<Path> {
    override fun compare(first: Path, second: Path): Int =
        compareValues(second.getLastModifiedTime(), first.getLastModifiedTime())
}
