/*
 * Makes sure a Java runtime of the major version an instance requires is available before install
 * continues. It first resolves against cached plus configured installations, then runs a layered
 * discovery that reports progress per layer, stores the merged results back into the service cache
 * and resolves again. Only if both attempts fail does it download a managed runtime, or throw when
 * no download package exists for that version.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.java.JavaDiscovery
import dev.dorravo.launcher.java.JavaDiscoveryLayer
import dev.dorravo.launcher.java.JavaRuntimeResolver
import dev.dorravo.launcher.java.MinecraftJavaRequirements
import kotlinx.coroutines.CoroutineScope

internal class JavaInstallJob(
    private val instance: LauncherInstance,
    private val service: LauncherService,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val required = JavaRuntimeResolver.requiredMajorForInstance(instance)
        val config = service._config.value

        // Cache plus configured entries form the first, cheap pass; a match here returns without
        // any discovery.
        val merged = JavaDiscovery.mergeInstallations(
            service.javaDiscoveryCache.get(),
            JavaDiscovery.discoverConfigured(config.java, LauncherPaths.managedJavaDir()),
        )
        var selected = JavaRuntimeResolver.resolveForInstance(
            instance = instance,
            config = config.java,
            discoveredInstallations = merged,
        )

        if (selected != null) {
            service.onInstallStatus("Java $required найдена (${service.javaSourceLabel(selected)})")
            return
        }

        service.onInstallStatus("Поиск Java $required…")
        val found = JavaDiscovery.discoverUntilMajor(
            requiredMajor = required,
            config = config.java,
            downloadDir = LauncherPaths.managedJavaDir(),
            onLayer = { layer, _ ->
                reportLayerProgress(service, required, layer)
            },
        )

        val mergedAll = JavaDiscovery.mergeInstallations(
            service.javaDiscoveryCache.get(),
            found,
        )
        // The cache keeps earlier entries merged with the new ones, so later runs can hit the
        // first pass.
        service.javaDiscoveryCache.set(mergedAll)

        // Only the freshly discovered installations are considered here
        selected = JavaRuntimeResolver.resolveForInstance(
            instance = instance,
            config = config.java,
            discoveredInstallations = found,
        )

        if (selected != null) {
            service.onInstallStatus("Java $required найдена (${service.javaSourceLabel(selected)})")
            return
        }

        if (!MinecraftJavaRequirements.hasDownloadPackage(required)) {
            // error throws IllegalStateException, so the task fails here instead of attempting a
            // download.
            error("Java $required not found — install it manually in Settings")
        }

        service.onInstallStatus("Java $required не найдена — скачивание…")
        service.downloadManagedJavaInternal(required)
    }

    private fun reportLayerProgress(
        service: LauncherService,
        required: Int,
        layer: JavaDiscoveryLayer,
    ) {
        // labelRu is the per-layer name shown in the status text.
        val name = layer.labelRu
        service.onInstallStatus("Поиск Java $required ($name)…")
    }
}
