/*
 * Sorts Fabric loader entries newest first by passing their version strings, swapped, to the
 * shared version comparison.
 */
package dev.dorravo.launcher.version

import dev.dorravo.launcher.update.LauncherUpdateService

// Orders by version number, newest first.
class FabricLoaderVersionDescending :
    Comparator<FabricLoaderVersionInfo> {
    override fun compare(o1: FabricLoaderVersionInfo, o2: FabricLoaderVersionInfo): Int =
        LauncherUpdateService.compareVersions(o2.version, o1.version)
}
