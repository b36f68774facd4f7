/*
 * Finds Java in stages, configured installs first and then each layer in turn, merging them into
 * one map keyed by an Int–Path pair and calling onPartial after each stage. The final list keeps
 * only supported majors, is sorted by source priority and is passed to saveDiskCache before it is
 * returned.
 */
package dev.dorravo.launcher.java

import dev.dorravo.launcher.config.JavaConfig
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path

/**
 * Поэтапное обнаружение: настройки → слои (onPartial вызывается после каждого этапа).
 */
internal class PhasedJavaDiscovery(
    private val config: JavaConfig,
    private val managedRoot: Path,
    private val onPartial: (List<JavaInstallation>) -> Unit,
) : suspend (CoroutineScope) -> List<JavaInstallation> {

    override suspend fun invoke(scope: CoroutineScope): List<JavaInstallation> {
        val merged = LinkedHashMap<Pair<Int, Path>, JavaInstallation>()
        fun mergeList(list: List<JavaInstallation>) {
            JavaDiscovery.mergeLayer(merged, list)
        }
        val configured = JavaDiscovery.discoverConfigured(config, managedRoot)
        mergeList(configured)
        // This first report skips the supported-major filter and does not happen when nothing is
        // configured.
        if (merged.isNotEmpty()) onPartial(merged.values.toList())

        for (layer in JavaDiscovery.discoveryLayers) {
            val found = layer.discover()
            mergeList(found)
            // Reported after every layer, even when the layer added nothing new.
            onPartial(merged.values.filter { it.majorVersion in JavaDiscovery.SUPPORTED_MAJORS }.toList())
        }

        val sorted = merged.values
            .filter { it.majorVersion in JavaDiscovery.SUPPORTED_MAJORS }
            .sortedWith(JavaDiscoverySource.compareInstallations())
        JavaDiscovery.saveDiskCache(sorted)
        return sorted
    }
}
