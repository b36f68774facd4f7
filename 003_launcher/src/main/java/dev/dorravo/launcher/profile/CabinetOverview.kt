package dev.dorravo.launcher.profile

import kotlinx.serialization.Serializable

/**
 * Снимок личного кабинета игрока целиком (только для чтения).
 */
@Serializable
data class CabinetOverview(
    val username: String,
    val uuid: String,
    val moneyFormatted: String,
    val socialRating: Long,
    val registeredAtFormatted: String? = null,
    val telegramLinked: Boolean,
    val passActive: Boolean,
    val passRemainingDays: Int? = null,
    val title: String? = null,
    val clan: CabinetClan? = null,
    val achievements: CabinetAchievementSummary,
    val skills: List<CabinetSkill> = emptyList(),
    val jobs: List<CabinetJob> = emptyList(),
    // ── пульс целей дня ──
    val dailies: List<CabinetQuest> = emptyList(),
    val weekly: CabinetQuest? = null,
    val clanDaily: CabinetQuest? = null,
    val chain: CabinetQuest? = null,
    val npcQuests: List<CabinetQuest> = emptyList(),
    val loginStreak: Int,
    val mailCount: Int,
    val sessions: List<CabinetSession> = emptyList(),
)
