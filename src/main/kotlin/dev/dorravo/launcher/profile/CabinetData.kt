/*
 * Serializable data for the player cabinet: clan wars with their point log, the clan card, skills,
 * jobs, sessions, skin, creator studio access and ticket, social settings and player snapshots.
 * Most fields have defaults, so a reply that leaves them out still decodes. Fields without a
 * default must be present: CabinetEdge from and to, CabinetClan tag and name, the skill and job
 * names, the ticket, and the snapshot ids.
 */
package dev.dorravo.launcher.profile

import kotlinx.serialization.Serializable

/** Клановые войны игрока: тег его клана (null — без клана) и текущие войны. */
@Serializable
data class CabinetWars(
    val clanTag: String? = null,
    val wars: List<CabinetWar> = emptyList(),
)

/** Начисление очков игроку в логе войны. */
@Serializable
data class CabinetWarEvent(
    val createdAt: Long = 0,
    val kind: String = "",
    val kindLabel: String = "",
    val points: Int = 0,
    val victimName: String? = null,
    val world: String? = null,
    val chunkX: Int? = null,
    val chunkZ: Int? = null,
)

/** Ребро графа достижений: [from] открывает [to]. */
@Serializable
data class CabinetEdge(
    val from: String,
    val to: String,
)

/**
 * Only tag and name are required; every other field falls back to an empty string, zero or null.
 */
@Serializable
data class CabinetClan(
    val tag: String,
    val name: String,
    val roleLabel: String = "",
    val level: Int = 0,
    val memberCount: Int = 0,
    val maxMembers: Int = 0,
    val treasuryFormatted: String = "",
    val bio: String? = null,
    val statsLine: String = "",
    val war: CabinetWarBrief? = null,
)

/**
 * progress defaults to 0, and no range is enforced on it here.
 */
@Serializable
data class CabinetSkill(
    val id: String = "",
    val name: String,
    val level: Int = 0,
    val xp: Long = 0,
    val progress: Float = 0f,
)

@Serializable
data class CabinetJob(
    val name: String,
    val labelRu: String = "",
    val active: Boolean = false,
    val xp: Long = 0,
    val rewardFormatted: String = "",
)

/** Игровая сессия / вход с устройства. */
@Serializable
data class CabinetSession(
    val scope: String = "",
    val clientId: String = "",
    val joinedAtFormatted: String? = null,
    val online: Boolean = false,
    val durationLabel: String? = null,
)

/** Скин, установленный в кабинете: [skinId] null — свой скин не задан. */
@Serializable
data class CabinetSkin(
    val skinId: String? = null,
    val url: String? = null,
    val model: String = "classic",
    val updatedAt: Long? = null,
)

/**
 * allowed defaults to false, so a reply without it denies access.
 */
@Serializable
data class CreatorStudioAccess(
    val allowed: Boolean = false,
    val reason: String? = null,
)

/**
 * When the reply leaves them out, expiresAt falls back to 0 and downloadUrl to null.
 */
@Serializable
data class CreatorStudioTicket(
    val ticket: String,
    val downloadUrl: String? = null,
    val expiresAt: Long = 0,
)

/** Настройки приватности и уведомлений друзей. */
@Serializable
data class SocialSettings(
    val hideOnline: Boolean = false,
    val hideActivity: Boolean = false,
    val hideProfile: Boolean = false,
    val allowFriendRequests: Boolean = true,
    val notifyFriendOnlineLauncher: Boolean = true,
    val notifyFriendOnlineWindows: Boolean = false,
    val notifyFriendOnlineTelegram: Boolean = false,
    val notifyFriendRequestsTelegram: Boolean = false,
    val telegramLinked: Boolean = false,
)

/**
 * Has the same fields as CabinetSkill, but here id is required and name is optional.
 */
@Serializable
data class PlayerSkillSnapshot(
    val id: String,
    val name: String = "",
    val level: Int = 0,
    val xp: Long = 0,
    val progress: Float = 0f,
)

/**
 * Only id is required; unlockedAt defaults to null.
 */
@Serializable
data class PlayerAchievementSnapshot(
    val id: String,
    val name: String = "",
    val iconUrl: String = "",
    val unlockedAt: Long? = null,
)

/**
 * Both fields default to empty strings, so an empty object decodes.
 */
@Serializable
data class PlayerTitleSnapshot(
    val id: String = "",
    val name: String = "",
)
