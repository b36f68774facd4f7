/*
 * Orders paths by file name alone, lexicographically and case-sensitively, ignoring parent
 * directories.
 */
package dev.dorravo.launcher.diagnostics

import java.nio.file.Path
import kotlin.comparisons.compareValues
import kotlin.io.path.name

class FileNameComparator : Comparator<Path> {
    override fun compare(first: Path, second: Path): Int = compareValues(first.name, second.name)
}
