/*
 * Renders the achievements section of a cabinet screen in Compose. All of its functions share one
 * set of state holders: query, category, selected, page and detailVisible. AchievementsColumn
 * lists search matches while the query is non-blank, then passes the category area to
 * achievementsBox. AchievementsLayout places the achievement list and the selected item's pane
 * side by side or stacked, depending on width. Clicks go through openCategory with every holder
 * passed along, openAchievement also raises the detail flag, and selectPage writes the page index.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.profile.CabinetAchievements
import dev.dorravo.launcher.profile.CabinetNode
import dev.dorravo.launcher.ui.components.GlassCard
import dev.dorravo.launcher.ui.theme.HfColors

@Composable
private fun AchievementsColumn(
    achievements: CabinetAchievements,
    query: MutableState<String>,
    category: MutableState<String>,
    selected: MutableState<String>,
    page: MutableIntState,
    detailVisible: MutableState<Boolean>,
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A blank or spaces-only query skips the whole search block, so the count header and the
        // empty message appear only during an active search.
        if (query.value.isNotBlank()) {
            val results = achievements.nodes.filter { matchesAchievement(it, query.value) }
            Text("Результаты поиска · ${results.size}", color = HfColors.text, fontWeight = FontWeight.Bold)
            // The header counts every match, but only the first 12 become cards; for example, 30
            // matches show "· 30" above 12 cards.
            results.take(12).forEach { node ->
                GlassCard(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { openAchievementCard(node, category, selected, query, page, detailVisible) },
                ) { achievementCardContent(node, this) }
            }
            // With zero matches, the header reads "· 0" and this line replaces the cards.
            if (results.isEmpty()) Text("Ничего не найдено", color = HfColors.muted)
        }
        Text("Категории", color = HfColors.text, fontWeight = FontWeight.Bold)
        BoxWithConstraints(Modifier.fillMaxWidth()) { achievementsBox(achievements, category, selected, query, page, detailVisible, this) }
    }
}

@Composable
private fun BoxWithConstraintsScope.AchievementsLayout(
    list: List<CabinetNode>,
    ids: Set<String>,
    selected: MutableState<String>,
    achievements: CabinetAchievements,
    category: MutableState<String>,
    query: MutableState<String>,
    page: MutableIntState,
    detailVisible: MutableState<Boolean>,
) {
    // Side-by-side panes on wide screens, stacked otherwise.
    if (maxWidth >= 760.dp) {
        // At 760 dp or wider, weights 1.1 and 0.9 split the width left after the 12 dp gap; for
        // example, 1000 dp gives about 543 dp for the list and 445 dp for the selection.
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AchievementList(list, selected.value, ids, { selected.value = it }, Modifier.weight(1.1f))
            AchievementSelection(achievements, selected.value, { openCategory(category, selected, query, page, detailVisible, it.categoryId, it.id) }, Modifier.weight(0.9f))
        }
    } else {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // When stacked, weights 1 and 0.8 give the list 5/9 of the height left after the 10 dp
            // gap.
            AchievementList(list, selected.value, ids, { selected.value = it }, Modifier.weight(1f))
            AchievementSelection(achievements, selected.value, { openCategory(category, selected, query, page, detailVisible, it.categoryId, it.id) }, Modifier.weight(0.8f))
        }
    }
}

private fun openAchievement(
    category: MutableState<String>,
    selected: MutableState<String>,
    query: MutableState<String>,
    page: MutableIntState,
    detailVisible: MutableState<Boolean>,
    node: CabinetNode,
) {
    openCategory(category, selected, query, page, detailVisible, node.categoryId, node.id)
    // This is set after openCategory returns, so the detail ends up visible whatever openCategory
    // wrote to detailVisible.
    detailVisible.value = true
}

private fun selectPage(index: Int, page: MutableIntState) {
    // The index is stored as given, with no range check in this function.
    page.intValue = index
}
