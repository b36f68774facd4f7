package dev.dorravo.launcher.profile

import kotlinx.serialization.Serializable

/** Summary block: unlocked/total counters plus the most recent
 * unlocks. */
@Serializable
data class CabinetAchievementSummary(
    val unlocked: Int,
    val total: Int,
    val recent: List<CabinetRecentAchievement> = emptyList(),
)
