/*
 * Ensures a Java runtime of the instance's required major version is available, trying cheaper
 * sources first. Cached discovery results merged with configured installations are checked before
 * a layered discovery that stops at the required major and reports each layer as install status.
 * Fresh results are merged into the service cache. If none fits, a managed runtime is downloaded
 * when a package exists for that major; otherwise the task throws.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.java.JavaDiscovery
import dev.dorravo.launcher.java.JavaDiscoveryLayer
import dev.dorravo.launcher.java.JavaRuntimeResolver
import dev.dorravo.launcher.java.MinecraftJavaRequirements
import kotlinx.coroutines.CoroutineScope

/** Java discovery, resolve or download for an instance. */
internal class EnsureJavaTask(
    private val instance: LauncherInstance,
    private val service: LauncherService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val required = JavaRuntimeResolver.requiredMajorForInstance(instance)
        val config = service._config.value
        val cached = service.javaDiscoveryCache.get()
        val fastMerged = JavaDiscovery.mergeInstallations(
            cached,
            JavaDiscovery.discoverConfigured(config.java, LauncherPaths.javaDir),
        )
        // A match here skips scanning entirely, so the discovery cache is left unchanged on this
        // path.
        val fastPick = JavaRuntimeResolver.resolveForInstance(instance, config.java, discovered = fastMerged)
        if (fastPick != null) {
            service.onInstallStatus("Java $required найдена (${service.javaSourceLabel(fastPick)})")
            return
        }

        service.onInstallStatus("Поиск Java $required…")
        val discovered = JavaDiscovery.discoverUntilMajor(
            required,
            config.java,
            LauncherPaths.javaDir,
            { layer, found -> reportDiscoveryProgress(service, required, layer, found) },
        )
        // Reads the cache again instead of reusing cached, so entries stored meanwhile are kept in
        // the merge.
        service.javaDiscoveryCache.set(JavaDiscovery.mergeInstallations(service.javaDiscoveryCache.get(), discovered))

        // Resolves against this scan's results only, not against the merged cache.
        val resolved = JavaRuntimeResolver.resolveForInstance(instance, config.java, discovered = discovered)
        if (resolved != null) {
            service.onInstallStatus("Java $required найдена (${service.javaSourceLabel(resolved)})")
            return
        }

        if (!MinecraftJavaRequirements.hasDownloadPackage(required)) {
            error("Java $required not found — install it manually in Settings")
        }

        service.onInstallStatus("Java $required не найдена — скачивание…")
        service.downloadManagedJavaInternal(required)
    }

    private fun reportDiscoveryProgress(
        service: LauncherService,
        required: Int,
        layer: JavaDiscoveryLayer,
        found: List<*>,
    ) {
        service.onInstallStatus("Поиск Java $required (${layer.labelRu})…")
    }
}
