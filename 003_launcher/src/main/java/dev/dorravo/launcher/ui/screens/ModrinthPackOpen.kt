/*
 * Builds a suspend action from a Modrinth search hit that opens the hit's project. Invoking it
 * forwards the hit's project_id to openProject with no version id, along with the service, the
 * strings and the screen's MutableState holders.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.modrinth.ModrinthProject
import dev.dorravo.launcher.modrinth.ModrinthProjectHit
import dev.dorravo.launcher.modrinth.ModrinthVersionDetail
import dev.dorravo.launcher.ui.i18n.AppStrings

import kotlinx.coroutines.CoroutineScope

/**
 * Takes the same constructor arguments as ModrinthPackLinkOpen, except that a search hit replaces
 * the link.
 */
internal class ModrinthPackOpen(
    private val hit: ModrinthProjectHit,
    private val service: LauncherService,
    private val strings: AppStrings,
    private val detailLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val selectedProject: MutableState<ModrinthProject?>,
    private val mcVersion: MutableState<String?>,
    private val loader: MutableState<String>,
    private val versions: MutableState<List<ModrinthVersionDetail>>,
    private val selectedVersionId: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This is the same call that ModrinthPackLinkOpen makes, minus versionId, because a search
        // hit only supplies a project id.
        openProject(
            service = service,
            strings = strings,
            detailLoading = detailLoading,
            error = error,
            selectedProject = selectedProject,
            mcVersion = mcVersion,
            loader = loader,
            versions = versions,
            selectedVersionId = selectedVersionId,
            projectId = hit.project_id,
        )
    }
}
