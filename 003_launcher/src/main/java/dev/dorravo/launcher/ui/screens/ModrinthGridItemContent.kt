/*
 * Renders one lazy-grid cell for a Modrinth search hit, deriving its installed and installing
 * flags from two id sets and passing them, with three click actions, to ModrinthProjectGridCard.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import dev.dorravo.launcher.platform.UrlOpener
import dev.dorravo.launcher.modrinth.ModrinthProjectHit
import dev.dorravo.launcher.ui.i18n.AppStrings

class ModrinthGridItemContent(
    private val items: List<ModrinthProjectHit>,
    private val strings: AppStrings,
    private val installedProjectIds: Set<String>,
    private val installingProjectIds: Set<String>,
    private val onInstallLatest: (ModrinthProjectHit) -> Unit,
    private val onPickVersion: (ModrinthProjectHit) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index comes from the grid and must be below items.size, or this list access throws.
        val hit = items[index]
        // Both flags are tested by project_id alone, so a hit whose id is in both sets gets both
        // flags true.
        val isInstalled = installedProjectIds.contains(hit.project_id)
        val isInstalling = installingProjectIds.contains(hit.project_id)

        ModrinthProjectGridCard(
            hit,
            strings,
            isInstalled,
            isInstalling,
            { UrlOpener.openUrl(hit.pageUrl) },
            remember(onInstallLatest, hit) {
                // Keyed on the callback and the hit, so the same action object is kept across
                // recompositions until either key changes.
                ModrinthGridInstallLatest(onInstallLatest, hit)
            },
            remember(onPickVersion, hit) {
                ModrinthGridPickVersion(onPickVersion, hit)
            },
        )
    }
}
