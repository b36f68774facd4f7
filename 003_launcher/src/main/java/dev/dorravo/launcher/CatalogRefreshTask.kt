/*
 * Refreshes the modpack catalog for the given instances once onboarding is complete, and ignores
 * any failure.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.instance.LauncherInstance

internal class CatalogRefreshTask(
    private val config: LauncherConfig,
    private val service: LauncherService,
    private val instances: List<LauncherInstance>,
) {
    suspend fun run() {
        if (config.onboardingComplete) {
            // runCatching swallows failures so the caller carries on.
            runCatching { service.refreshModpackCatalog(instances) }
        }
    }
}
