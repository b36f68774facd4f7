/*
 * Serializable achievement summary for one username: unlocked and total counts, categories, plus
 * lists of nodes and edges.
 */
package dev.dorravo.launcher.profile

import kotlinx.serialization.Serializable

@Serializable
data class CabinetAchievements(
    val username: String,
    val unlockedCount: Int,
    val total: Int,
    val categories: List<CabinetCategory>,
    val nodes: List<CabinetNode>,
    val edges: List<CabinetEdge>
)
