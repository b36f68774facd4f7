/*
 * Shows the details of one achievement chosen from a cabinet list. AchievementSelection looks up
 * the selected node by id. If it finds one, it passes the node to AchievementDetail with a
 * full-size, vertically scrolling modifier; otherwise it shows a centered hint. AchievementDetail
 * lays out a GlassCard of sections in a fixed order: header, dependencies, description,
 * conditions, a copyable command, requirements, experience or statistics, players, the
 * participants note, the auto-grant timeline, then prerequisites and unlocks. Most sections appear
 * only when their data is non-blank or non-empty, so the card's height depends on how complete the
 * node is.
 */
package dev.dorravo.launcher.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.dorravo.launcher.profile.CabinetAchievements
import dev.dorravo.launcher.profile.CabinetNode
import dev.dorravo.launcher.ui.components.GlassCard
import dev.dorravo.launcher.ui.theme.HfColors
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
private fun AchievementSelection(
    achievements: CabinetAchievements,
    selectedId: String?,
    onEdit: (CabinetNode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // find returns the first node whose id equals selectedId. A null selectedId, or an id no node
    // has, ends in the placeholder, and duplicate ids show only the first match.
    val node = achievements.nodes.find { it.id == selectedId }
    if (node == null) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Выберите достижение в списке", color = HfColors.Muted)
        }
        return
    }
    // onCommandCopied is null here, so copying a command on this path fires no extra callback. The
    // scroll modifier comes after fillMaxSize, so the card scrolls within the space it is given.
    AchievementDetail(
        node = node,
        achievements = achievements,
        onCommandCopied = null,
        onEdit = onEdit,
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    )
}

/**
 * The opt-in is needed because the players section uses FlowRow, which is an experimental layout
 * API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AchievementDetail(
    node: CabinetNode,
    achievements: CabinetAchievements,
    onCommandCopied: (() -> Unit)?,
    onEdit: (CabinetNode) -> Unit,
    modifier: Modifier = Modifier,
) {
    GlassCard(modifier = modifier) {
        // --- Заголовок: иконка + имя + редактор ---
        Row(verticalAlignment = Alignment.CenterVertically) {
            HfIcon(name = node.iconName, fallback = "★", tint = HfColors.OnSurface, size = 22.dp)
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the label the leftover row width, so a long name is cut to one
            // ellipsized line while the status text and edit button stay visible.
            Text(
                nodeLabel(node),
                color = HfColors.OnSurface,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The branch order matters: a blank versionID wins over secret, so a secret node
            // without a versionID reads "название уточняется". Only a non-blank, non-secret node
            // shows "versionID · type".
            when {
                node.versionID.isBlank() -> Text("название уточняется", color = HfColors.Muted, fontSize = 12.sp)
                node.secret -> Text("скрытое", color = HfColors.Muted, fontSize = 12.sp)
                else -> Text("${node.versionID} · ${node.type}", color = HfColors.Muted, fontSize = 12.sp)
            }
            // The edit button appears only for editable nodes, and onEdit receives this same node.
            if (node.canEdit) {
                Spacer(Modifier.width(8.dp))
                CabinetButton("Редактировать", onClick = { onEdit(node) })
            }
        }

        // --- Зависимости ---
        if (node.dependencies.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Зависит от:", color = HfColors.Muted, fontSize = 12.sp, modifier = Modifier.padding(end = 6.dp))
                // Each dependency id is resolved through findNode. An unknown id is shown as "#"
                // plus the id, for example 42 becomes "#42". The chip is marked selected only when
                // the dependency exists and its done flag is true; a missing dependency compares
                // as not equal to true.
                node.dependencies.forEach { depID ->
                    val dep = achievements.findNode(depID)
                    val depLabel = if (dep != null) nodeLabel(dep) else "#$depID"
                    ParticleChip(depLabel, selected = dep?.done == true)
                }
            }
        }

        HorizontalDivider(color = HfColors.OnSurface.copy(alpha = 0.08f))

        // --- ОПИСАНИЕ ---
        Text(
            node.description.ifBlank { "Описание уточняется." },
            color = if (node.description.isBlank()) HfColors.Muted else HfColors.OnSurface.copy(alpha = 0.84f),
            fontStyle = if (node.description.isBlank()) FontStyle.Italic else FontStyle.Normal,
            fontSize = 14.sp,
        )

        // --- ТОЧНЫЕ УСЛОВИЯ ---
        val conditions = node.conditions.trim()
        // The conditions were trimmed first, so text made only of whitespace counts as absent and
        // the section is skipped.
        if (conditions.isNotBlank()) {
            DetailSection("Точные условия") {
                Text(conditions, color = HfColors.OnSurface.copy(alpha = 0.86f), fontSize = 13.sp)
            }
        }

        // --- ВЫПОЛНИТЬ ---
        val command = node.unlockCommand.trim()
        if (command.isNotBlank()) {
            // The context is read during composition because the onClick lambda cannot call
            // composable accessors. The lambda captures it to reach the clipboard service.
            val context = LocalContext.current
            DetailSection("Выполнить") {
                // On click, the trimmed command goes to the primary clip as plain text labeled
                // "task", and then onCommandCopied runs if one was supplied.
                CabinetActionButton(
                    "Скопировать",
                    enabled = true,
                    accented = false,
                    onClick = {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("task", command))
                        onCommandCopied?.invoke()
                    },
                )
            }
            // The command itself is drawn after the section, in monospace inside an accent block,
            // so the full text stays visible next to the copy button.
            HfAccent {
                Text(command, color = HfColors.AccentInk, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
            }
        }

        // --- ТРЕБОВАНИЯ КОНЕЧНОГО ПРЕДМЕТА ---
        if (node.requirements.isNotEmpty()) {
            DetailSection("Требования конечного предмета") {
                node.requirements.forEach { req -> RequirementLine(req) }
            }
        }

        // --- ОПЫТ / СТАТИСТИКА ---
        val training = node.training
        // Training data takes precedence. Statistics appear only when training is null and stat is
        // not null or blank, and the stat is trimmed before display. The remaining count is read
        // from training, not computed here.
        if (training != null) {
            DetailSection("Опыт") {
                Text(
                    "Накоплено: ${training.collected}/${training.needed} · осталось ${training.remaining}",
                    color = HfColors.Muted,
                    fontSize = 13.sp,
                )
            }
        } else if (!node.stat.isNullOrBlank()) {
            DetailSection("Статистика") {
                Text(node.stat.trim(), color = HfColors.Muted, fontSize = 13.sp)
            }
        }

        HorizontalDivider(color = HfColors.OnSurface.copy(alpha = 0.08f))

        // --- ИГРОКИ ---
        if (node.players.isNotEmpty() || node.playerRanks.isNotEmpty()) {
            // The section shows if either list has entries. Nicknames are deduplicated with
            // distinct, keeping first-seen order, while playerRanks are listed as given, each with
            // its formatted time.
            DetailSection("Получили") {
                if (node.players.isNotEmpty()) {
                    FlowRow(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        node.players.distinct().forEach { nick ->
                            ParticleChip(nick, modifier = Modifier.padding(end = 6.dp, bottom = 4.dp), selected = false)
                        }
                    }
                }
                node.playerRanks.forEach { earned ->
                    Text(
                        "${earned.nick} · ${formatCabinetTime(earned.ms)}",
                        color = HfColors.Muted,
                        fontSize = 12.sp,
                    )
                }
            }
        }

        // --- ЗАГРУЗКА НЕ ВСЕ ИГРОКИ ---
        node.participantsNote?.let { note ->
            DetailSection("Таймлайн") {
                // The note appears whenever participantsNote is non-null, even if it is empty,
                // under the heading "Таймлайн".
                Text(note, color = HfColors.Muted, fontSize = 12.sp)
            }
        }

        // --- ТАЙМЛАЙН АВТОВЫДАЧИ ---
        if (node.autoGrantTimeline.isNotEmpty()) {
            DetailSection("Таймлайн автовыдачи") {
                node.autoGrantTimeline.forEach { event ->
                    val isStart = event.phase == "start"
                    if (isStart) Spacer(Modifier.height(2.dp))
                    Text(
                        if (isStart) "Поиск ${event.nick}: ${formatCabinetTime(event.ms)}"
                        else "Выдача ${event.nick}: ${formatCabinetTime(event.ms)}",
                        color = HfColors.Muted,
                        fontSize = 12.sp,
                    )
                }
            }
        }

        // --- ПРЕРЕКВИЗИТЫ / ОТКРЫВАЕТ ---
        SectionList("Нужно ранее", node.prerequisites)
        SectionList("Открывает", node.unlocks)
    }
}
