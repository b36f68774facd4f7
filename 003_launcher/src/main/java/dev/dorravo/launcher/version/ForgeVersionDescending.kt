/*
 * Sorts Forge version strings newest first by swapping the arguments to the shared version
 * comparison.
 */
package dev.dorravo.launcher.version

import dev.dorravo.launcher.update.LauncherUpdateService

// Orders version numbers, newest first.
class ForgeVersionDescending : Comparator<String> {
    override fun compare(o1: String, o2: String): Int =
        LauncherUpdateService.compareVersions(o2, o1)
}
