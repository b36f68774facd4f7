/*
 * Serializable achievement record; unlockedAtFormatted may be absent from input and then defaults
 * to null.
 */
package dev.dorravo.launcher.profile

import kotlinx.serialization.Serializable

@Serializable
data class CabinetRecentAchievement(
    val id: String,
    val name: String,
    val iconUrl: String,
    val unlockedAtFormatted: String? = null,
)
