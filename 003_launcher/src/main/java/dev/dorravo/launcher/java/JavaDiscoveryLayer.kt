/*
 * Pairs a discovery source with a deferred installation lookup, borrowing the source's label.
 */
package dev.dorravo.launcher.java

data class JavaDiscoveryLayer(
    val source: JavaDiscoverySource,
    val discover: () -> List<JavaInstallation>,
) {
    val labelRu: String get() = source.labelRu
}
