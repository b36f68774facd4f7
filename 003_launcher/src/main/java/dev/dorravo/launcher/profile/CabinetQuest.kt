/*
 * Serializable quest record whose npcName, claimed, progress and target fields fall back to
 * defaults when absent.
 */
package dev.dorravo.launcher.profile

import kotlinx.serialization.Serializable

@Serializable
data class CabinetQuest(
    val id: String,
    val name: String,
    val status: String,
    val statusLabel: String,
    val npcName: String? = null,
    val claimed: Boolean = false,
    val progress: Int = 0,
    val target: Int = 0,
)
