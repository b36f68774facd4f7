/*
 * Holds a dependency graph as node and edge lists; links() returns the edge list as is.
 */
package dev.dorravo.launcher.instance

data class DependencyTree(
    val nodes: List<DependencyTreeNode>,
    val edges: List<DependencyTreeEdge>,
) {
    fun links(): List<DependencyTreeEdge> = edges
}
