/*
 * Holds a serializable player profile and works out how many days a pass has left. A supplied day
 * count is preferred over one computed from the expiry time.
 */
package dev.dorravo.launcher.profile

import kotlin.math.ceil
import kotlinx.serialization.Serializable

@Serializable
data class PlayerProfileSnapshot(
    val uuid: String,
    val username: String,
    val registeredAt: Long? = null,
    val registeredAtFormatted: String? = null,
    val socialRating: Long = 0L,
    val primarySkill: PlayerSkillSnapshot? = null,
    val topSkills: List<PlayerSkillSnapshot> = emptyList(),
    val achievements: List<PlayerAchievementSnapshot> = emptyList(),
    val achievementCount: Int = 0,
    val referralCount: Int = 0,
    val equippedTitle: PlayerTitleSnapshot? = null,
    val passExpiresAt: Long? = null,
    val passActive: Boolean = false,
    val clanTag: String? = null,
    val clanName: String? = null,
    val passRemainingDays: Int? = null,
    val passExpiresFormatted: String? = null,
    val telegramLinked: Boolean = false
) {
    /**
     * A stored passRemainingDays is returned even when the pass is inactive; otherwise it needs
     * both an expiry and an active pass, e.g. 1.5 days left gives 2.
     */
    fun passRemainingDaysOrCompute(): Int? {
        passRemainingDays?.let { return it }
        val expiresAt = passExpiresAt ?: return null
        if (!passActive) return null
        val remaining = expiresAt - System.currentTimeMillis()
        if (remaining <= 0) return 0
        // Milliseconds left, rounded up to whole days
        return ceil(remaining / 86_400_000.0).toInt()
    }

    /**
     * True only for an active pass with 1 to thresholdDays days left; an expired pass yields 0, so
     * it is not counted.
     */
    fun passExpiringSoon(thresholdDays: Int = 3): Boolean {
        val days = passRemainingDaysOrCompute() ?: return false
        return passActive && days > 0 && days <= thresholdDays
    }

    companion object
}
