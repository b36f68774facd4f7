/*
 * Directed edge between two node ids, tagged with its dependency kind; targetId returns to.
 */
package dev.dorravo.launcher.instance

data class DependencyTreeEdge(
    val from: String,
    val to: String,
    val kind: ModDependencyKind,
) {
    val targetId: String get() = to
}
