package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.profile.CabinetAchievements
import dev.dorravo.launcher.profile.CabinetCategory
import dev.dorravo.launcher.profile.CabinetNode
import dev.dorravo.launcher.profile.CabinetWar
import dev.dorravo.launcher.ui.components.GlassCard
import dev.dorravo.launcher.ui.theme.HfColors

// War card body, achievement node and category card bodies, and the grid
// that lays the categories out.
// Members used here and declared elsewhere in the file:
//   fun CabinetProgressBar(progress: Float, modifier: Modifier = Modifier)
//   fun nodeLabel(node: CabinetNode): String
//   fun formatCabinetTime(ms: Long): String
//   fun openCategory(state: MutableState<String>, state1: MutableState<String>, state2: MutableState<String>, state3: MutableIntState, state4: MutableState<Boolean>, categoryId: String, nodeId: String? = null)
@Composable
private fun CabinetNodeCardContent(node: CabinetNode) {
    Text(nodeLabel(node), color = HfColors.text)
    Text(node.categoryName, color = HfColors.muted)
}

@Composable
private fun CabinetAchievementsGrid(
    achievements: CabinetAchievements,
    selectedCategoryId: MutableState<String>,
    searchQuery: MutableState<String>,
    selectedNodeId: MutableState<String>,
    page: MutableIntState,
    loading: MutableState<Boolean>
) {
    BoxWithConstraints {
        val columns = when {
            maxWidth < 650.dp -> 1
            maxWidth < 1100.dp -> 2
            else -> 3
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            achievements.categories.chunked(columns).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { category ->
                        GlassCard(
                            modifier = Modifier.weight(1f),
                            onClick = { openCategory(selectedCategoryId, selectedNodeId, searchQuery, page, loading, category.id) }
                        ) {
                            CabinetCategoryCardContent(category)
                        }
                    }
                    // Fill the last row so its cards keep the same width as full rows.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
