package dev.dorravo.launcher.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import dev.dorravo.launcher.profile.CabinetOverview
import dev.dorravo.launcher.ui.theme.HfColors

@Composable
private fun CabinetClanCard(overview: CabinetOverview) {
    HorizonCard {
        Text("Клан", color = HfColors.text, fontWeight = FontWeight.Bold)
        val clan = overview.clan
        if (clan == null) {
            Text("Вы не в клане", color = HfColors.muted)
        } else {
            Text("[${clan.tag}] ${clan.name} · ${clan.roleLabel}", color = HfColors.text)
            Text(
                "${clan.memberCount} / ${clan.maxMembers} · казна ${clan.treasuryFormatted}",
                color = HfColors.muted,
            )
            clan.war?.let { war ->
                Text(
                    "${war.statusLabel}: ${war.attackerTags.ifEmpty { listOf(war.attackerTag) }.joinToString()} " +
                        "${war.attackerScore}:${war.defenderScore} " +
                        war.defenderTags.ifEmpty { listOf(war.defenderTag) }.joinToString(),
                    color = HfColors.mint,
                )
                Text(
                    "Клан ${war.ourScore}:${war.theirScore} vs [${war.opponentTag}] · вы ${war.myPoints}",
                    color = HfColors.muted,
                )
            }
        }
    }
}

@Composable
private fun CabinetAchievementsCard(overview: CabinetOverview) {
    HorizonCard {
        Text(
            "Достижения · ${overview.achievements.unlocked} / ${overview.achievements.total}",
            color = HfColors.text,
            fontWeight = FontWeight.Bold,
        )
        CabinetProgressBar(
            if (overview.achievements.total == 0) 0f
            else {
                overview.achievements.unlocked.toFloat() / overview.achievements.total.toFloat()
            },
        )
        // Show at most 5 recent achievements; the rest are only counted below.
        overview.achievements.recent.take(5).forEach { recent ->
            Text(
                "${recent.name} · ${recent.unlockedAtFormatted ?: ""}",
                color = HfColors.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (overview.achievements.recent.size > 5) {
            Text(
                "Ещё ${overview.achievements.recent.size - 5} недавних",
                color = HfColors.muted,
            )
        }
        if (overview.achievements.recent.isEmpty()) {
            Text("Пока нет открытых достижений", color = HfColors.muted)
        }
    }
}

@Composable
private fun CabinetQuestCard(overview: CabinetOverview) {
    HorizonCard {
        Text("Квесты", color = HfColors.text, fontWeight = FontWeight.Bold)
        Text("Ежедневные", color = HfColors.mint)
        if (overview.dailies.isEmpty()) {
            Text("Сегодня нет заданий", color = HfColors.muted)
        }
        overview.dailies.forEach { quest -> CabinetQuestRow(quest) }
        overview.weekly?.let { quest -> CabinetQuestRow(quest, prefix = "Неделя: ") }
        overview.clanDaily?.let { quest -> CabinetQuestRow(quest, prefix = "Клан: ") }
        overview.chain?.let { quest -> CabinetQuestRow(quest) }
        Text("NPC", color = HfColors.mint)
        if (overview.npcQuests.isEmpty()) {
            Text("Нет взятых квестов", color = HfColors.muted)
        }
        overview.npcQuests.forEach { quest -> CabinetQuestRow(quest) }
    }
}

@Composable
private fun CabinetWorkCard(overview: CabinetOverview) {
    HorizonCard {
        Text("Работы и навыки", color = HfColors.text, fontWeight = FontWeight.Bold)
        if (overview.jobs.isEmpty()) Text("Нет работы", color = HfColors.muted)
        overview.jobs.filter { job -> job.active || job.xp > 0 }.forEach { job ->
            Text(
                "${job.name}${if (job.active) " · сейчас" else ""} · ${job.xp} XP",
                color = HfColors.muted,
            )
        }
        overview.skills.forEach { skill ->
            Text("${skill.name} · ур. ${skill.level}", color = HfColors.text)
            CabinetProgressBar(skill.progress)
        }
    }
}
