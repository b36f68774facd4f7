/*
 * Renders the account cabinet as a set of cards built from one CabinetOverview: clan,
 * achievements, weekly quests, work and stats, sessions, and mail. Each card composable wraps its
 * body in SectionCard and hands repeated entries to a row composable. Quest rows go through
 * RowWithProgress, while achievement rows build a similar title, label and bar layout inline. The
 * composables keep no state of their own and read only the overview passed in, and every progress
 * bar clamps its fraction to the 0..1 range before drawing.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.profile.CabinetOverview
import dev.dorravo.launcher.ui.theme.HfColors
import kotlin.collections.listOfNotNull

@Composable
private fun CabinetClanCard(overview: CabinetOverview) {
    // The subtitle and the body both depend on whether a clan is present. The clan is copied into
    // a local so that the null check covers every read below it.
    SectionCard(title = "Клан", subtitle = overview.clan?.name ?: "Вы пока без клана") {
        val clan = overview.clan
        if (clan != null) {
            Text(text = "${clan.roleLabel} · ур. ${clan.level}", color = HfColors.accent, fontWeight = FontWeight.SemiBold)
            // A null bio leaves out the line entirely rather than showing empty text.
            clan.bio?.let { Text(text = it, color = HfColors.muted) }
            Text(text = clan.bankClicoolsFormatted, color = HfColors.text, fontWeight = FontWeight.Medium)
            Text(text = clan.statsLine, color = HfColors.muted)
        } else {
            Text(text = "Вступите в клан на сайте, чтобы открыть оборонительные и командные бонусы.", color = HfColors.muted)
        }
    }
}

@Composable
private fun CabinetAchievementsCard(overview: CabinetOverview) {
    SectionCard(title = "Достижения", subtitle = "Прогресс по целям") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The weight lets the unlocked counter take the spare width, which pushes the
            // claimable badge to the row's end.
            Text(
                text = "Открыто ${overview.achievementsUnlocked}/${overview.achievementsTotal}",
                color = HfColors.muted,
                modifier = Modifier.weight(1f),
            )
            // The badge is shown only for a positive count, so zero adds nothing to the row.
            if (overview.achievementsClaimable > 0) {
                Text(
                    text = "К сбору ${overview.achievementsClaimable}",
                    color = HfColors.good,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // One preview row is drawn per entry, in list order. An empty list leaves only the counter
        // row.
        overview.achievements.forEach { item ->
            AchievementPreviewRow(item)
        }
    }
}

@Composable
private fun AchievementPreviewRow(item: AchievementEntry) {
    // An unlocked achievement always shows a full bar whatever its percent. Otherwise the bar uses
    // the percent, or zero when the progress is null. For example, a percent of 45 gives 0.45 and
    // 130 gives 1.3, which is clamped to 1 below.
    val progress = if (item.isUnlocked) 1f else (item.progress?.percent ?: 0) / 100f
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = HfColors.panel2,
        border = BorderStroke(1.dp, HfColors.line),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The weighted title is cut to one line with an ellipsis, so a long title cannot
                // push the progress label out of the row.
                Text(
                    text = item.title,
                    color = HfColors.text,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(text = item.progressLabel, color = HfColors.muted, style = MaterialTheme.typography.labelMedium)
            }
            androidx.compose.material3.LinearProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().height(6.dp),
                color = HfColors.good,
                trackColor = HfColors.panel,
            )
        }
    }
}

@Composable
private fun CabinetQuestCard(overview: CabinetOverview) {
    // The subtitle falls back to the generic week label whenever formatCabinetDate returns null
    // for the week start.
    SectionCard(title = "Недельный отчёт", subtitle = formatCabinetDate(overview.questWeekStart) ?: "Текущая неделя") {
        overview.quests.forEach { quest ->
            QuestRow(quest)
        }
    }
}

@Composable
private fun QuestRow(quest: CabinetQuest) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = HfColors.panel2,
        border = BorderStroke(1.dp, HfColors.line),
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Both the label text and the bar colour come from the same quest. For example, a
            // progressPercent of 250 gives 2.5, which RowWithProgress clamps to a full bar. The
            // completión flag picks the green or warning colour for both the label and the bar.
            RowWithProgress(
                title = quest.titleLabel,
                progressLabel = "${quest.progressCurrent}/${quest.target}",
                progress = quest.progressPercent / 100f,
                done = quest.completión,
                progressColor = if (quest.completión) HfColors.good else HfColors.warn,
            )
            // The reward is printed as stored, with a plus sign and ruble symbol but no number
            // formatting.
            Text(text = "+${quest.reward} ₽", color = HfColors.muted, style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
private fun CabinetWorkCard(overview: CabinetOverview) {
    SectionCard(title = "Простая работа", subtitle = "Локальный игровой цикл") {
        // When game is null, the work label and earned total show placeholders. Balance, streak
        // and rating come straight from the overview and are still shown.
        Text(text = overview.game?.workLabel ?: "Нет данных", color = HfColors.text, fontWeight = FontWeight.Medium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Equal weights split each stats row into two halves of the same width.
            CabinetStat("Баланс", overview.moneyFormatted, Modifier.weight(1f))
            CabinetStat("Заработано", overview.game?.workTotalFormatted ?: "—", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CabinetStat("Серия", "${overview.loginStreak} дн.", Modifier.weight(1f))
            CabinetStat("Репутация", overview.socialRating.toString(), Modifier.weight(1f))
        }
        // Jobs are listed below the stats, one bordered surface each. An empty list adds nothing.
        overview.availableWorkJobs.forEach { job ->
            WorkJobPreviewRow(job)
        }
    }
}

@Composable
private fun WorkJobPreviewRow(job: CabinetWorkJob) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = HfColors.panel2,
        border = BorderStroke(1.dp, HfColors.line),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = job.labelRu, color = HfColors.text, fontWeight = FontWeight.Bold)
            Text(text = job.rewardFormatted, color = HfColors.muted)
        }
    }
}

@Composable
private fun CabinetSessionsCard(overview: CabinetOverview) {
    SectionCard(title = "Сессии", subtitle = "Устройства и потоки с аккаунтом") {
        // An empty session list shows a fixed notice instead of rows.
        if (overview.sessions.isEmpty()) {
            Text(text = "Сессии со стороны сайта подключим во вторую очередь.", color = HfColors.muted)
        } else {
            // Each session takes one truncated line. Kotlin's uppercase() is locale-invariant, so
            // scope "web" with clientId "abc" renders as "WEB · abc" on any device locale.
            overview.sessions.forEach { session ->
                Text(
                    text = "${session.scope.uppercase()} · ${session.clientId}",
                    color = HfColors.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
private fun CabinetMailCard(overview: CabinetOverview) {
    SectionCard(title = "Почта", subtitle = overview.userEmail) {
        // One verification flag chooses both the message and its colour, so the two can never
        // disagree.
        Text(
            text = if (overview.userEmailVerified) "Почта подтверждена" else "Почта ещё не подтверждена",
            color = if (overview.userEmailVerified) HfColors.good else HfColors.warn,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = "Подтверждение и другие e-mail операции остаются на сайте, чтобы не дублировать веб-сценарии в нативном клиенте.",
            color = HfColors.muted,
        )
        // The login hint is shown as supplied by the overview.
        Text(text = overview.loginHint, color = HfColors.muted)
    }
}

/**
 * Lays out a title row and a bar. The title can wrap to two lines, then ellipsizes. The done flag
 * only recolours the label, and the caller picks the bar colour.
 */
@Composable
private fun RowWithProgress(
    title: String,
    progressLabel: String,
    progress: Float,
    done: Boolean,
    progressColor: Color,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = title,
                color = HfColors.text,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = progressLabel,
                color = if (done) HfColors.good else HfColors.muted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The fraction is clamped here, so callers may pass any raw ratio, including values above
        // 1 or below 0.
        androidx.compose.material3.LinearProgressIndicator(
            progress = { progress.coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().height(6.dp),
            color = progressColor,
            trackColor = HfColors.panel,
        )
    }
}
