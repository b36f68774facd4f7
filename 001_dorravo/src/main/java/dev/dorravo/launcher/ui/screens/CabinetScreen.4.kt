package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.profile.CabinetAchievements
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.ScrollablePage
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfShapes

// Achievements block of the cabinet screen: title, search field, category and filter controls and the graph or list.
@Composable
private fun CabinetAchievementsContent(
    achievements: CabinetAchievements,
    expanded: Boolean,
    modifier: Modifier = Modifier,
) {
    var query by remember(achievements.username) { mutableStateOf("") }
    var selectedId by remember(achievements.username) { mutableStateOf<String?>(null) }
    var selectedCategoryId by remember(achievements.username) { mutableStateOf<String?>(null) }
    var mode by remember(achievements.username) { mutableIntStateOf(0) }
    var showList by remember(achievements.username) { mutableStateOf(true) }
    val unlockedIds = remember(achievements) { achievements.nodes.filter { it.unlocked }.map { it.id }.toSet() }

    // Nodes of the selected category, before the search and mode filters
    val categoryNodes = achievements.nodes.filter { it.categoryId == selectedCategoryId }
    val visibleNodes = categoryNodes
        .filter { query.isBlank() || matchesAchievement(it, query) }
        .filter { node ->
            when (mode) {
                1 -> node.unlocked
                2 -> !node.unlocked
                3 -> !node.unlocked && !node.secret && node.requiresIds.all { it in unlockedIds }
                else -> true
            }
        }
        .sortedWith(compareBy({ it.x }, { it.y }))
    val selectedCategory = achievements.categories.firstOrNull { it.id == selectedCategoryId }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (selectedCategoryId == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Достижения", color = HfColors.text, fontWeight = FontWeight.Bold)
                Text("${achievements.unlockedCount} / ${achievements.total}", color = HfColors.mint)
            }
            CabinetProgressBar(
                if (achievements.total == 0) 0f else achievements.unlockedCount.toFloat() / achievements.total
            )
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Поиск достижения", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                singleLine = true,
                modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth(),
            )
            ScrollablePage(Modifier.weight(1f)) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    achievements.categories.forEach { category ->
                        val progress = if (category.total == 0) 0f else category.unlocked.toFloat() / category.total
                        Card(
                            colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                            border = BorderStroke(1.dp, HfColors.border),
                            shape = HfShapes.card,
                            modifier = Modifier
                                .widthIn(min = 260.dp, max = 320.dp)
                                .clickable {
                                    selectedCategoryId = category.id
                                    selectedId = null
                                    showList = true
                                },
                        ) {
                            Column(
                                Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(categoryIcon(category.id), null, tint = categoryTint(category.id), modifier = Modifier.size(18.dp))
                                    Text(
                                        category.name,
                                        color = HfColors.text,
                                        fontWeight = FontWeight.Bold,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                CabinetProgressBar(progress)
                                Text("${category.unlocked} из ${category.total}", color = HfColors.muted)
                            }
                        }
                    }
                }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                GhostButton("← Категории", {
                    selectedCategoryId = null
                    selectedId = null
                    showList = true
                })
                Column(modifier = Modifier.weight(1f)) {
                    Text(selectedCategory?.name ?: "Достижения", color = HfColors.text, fontWeight = FontWeight.Bold)
                    Text("${selectedCategory?.unlocked ?: 0} из ${selectedCategory?.total ?: 0} получено", color = HfColors.muted)
                }
                GhostButton(
                    if (showList) "Список" else "Карта связей",
                    { showList = !showList },
                )
            }
            CabinetProgressBar(selectedCategory?.let { if (it.total == 0) 0f else it.unlocked.toFloat() / it.total } ?: 0f)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Поиск достижения", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    singleLine = true,
                    modifier = Modifier.widthIn(max = 380.dp).weight(1f),
                )
                Text("${visibleNodes.size} показано", color = HfColors.muted)
            }
            if (showList && query.isNotBlank()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                visibleNodes.take(2).forEach { node ->
                    GhostButton(
                        text = nodeLabel(node),
                        onClick = { selectedId = node.id },
                    )
                }
                if (visibleNodes.isEmpty()) Text("Ничего не найдено", color = HfColors.muted)
                if (visibleNodes.size > 2) Text("+${visibleNodes.size - 2}", color = HfColors.muted)
            }
            if (showList) {
                AchievementGraph(categoryNodes, achievements, query, selectedId, expanded, { selectedId = it }, { node ->
                    selectedCategoryId = node.categoryId
                    query = ""
                    mode = 0
                    showList = true
                    selectedId = node.id
                }, Modifier.weight(1f))
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    listOf("Все", "Получены", "Не открыты", "Доступные").forEachIndexed { index, label ->
                        GhostButton(label, { mode = index }, approve = mode == index)
                    }
                }
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                    AchievementGraph(visibleNodes, achievements, query, selectedId, false, { selectedId = it }, { node ->
                        selectedId = node.id
                        query = ""
                        mode = 0
                        showList = true
                    }, Modifier)
                }
            }
        }
    }
}
