/*
 * Declares three file-private dependency layout options: clusters, circle and hierarchy.
 */
package dev.dorravo.launcher.ui.components

private enum class DependencyLayout { CLUSTERS, CIRCLE, HIERARCHY }
