/*
 * Sorts FabricLoaderVersionInfo entries by their version field, highest first.
 */
package dev.dorravo.launcher.version

// Orders by version, descending.
class FabricLoaderVersionDescending :
    Comparator<FabricLoaderVersionInfo> {
    /**
     * Passing o2 before o1 reverses the ascending order.
     */
    override fun compare(o1: FabricLoaderVersionInfo, o2: FabricLoaderVersionInfo): Int =
        compareValues(o2.version, o1.version)
}
