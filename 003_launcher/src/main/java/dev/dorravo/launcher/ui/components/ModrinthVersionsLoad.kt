/*
 * Wraps a Modrinth version lookup as a suspending function object, with the instance and project
 * id fixed at construction and passed to the service unchanged.
 */
package dev.dorravo.launcher.ui.components

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.modrinth.ModrinthVersionDetail
import kotlinx.coroutines.CoroutineScope

// Loads the Modrinth versions of a project for the given instance.
internal class ModrinthVersionsLoad(
    private val service: LauncherService,
    private val instance: LauncherInstance,
    private val projectId: String,
) : suspend (CoroutineScope) -> List<ModrinthVersionDetail> {
    /**
     * Nothing is cached here, so each invocation asks the service again.
     */
    override suspend fun invoke(scope: CoroutineScope): List<ModrinthVersionDetail> =
        service.listModrinthVersions(instance, projectId)
}
