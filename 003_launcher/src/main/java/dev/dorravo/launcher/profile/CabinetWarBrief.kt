/*
 * Holds one war summary as an immutable record that kotlinx.serialization can encode and decode:
 * tags and scores for each side, plus our score, opponent and points.
 */
package dev.dorravo.launcher.profile

import kotlinx.serialization.Serializable

/**
 * The two tag lists default to empty, so input without them still decodes, while every other
 * property must be present.
 */
@Serializable
data class CabinetWarBrief(
    val id: Long,
    val statusLabel: String,
    val attackerTag: String,
    val defenderTag: String,
    val attackerTags: List<String> = emptyList(),
    val defenderTags: List<String> = emptyList(),
    val attackerScore: Int,
    val defenderScore: Int,
    val ourScore: Int,
    val theirScore: Int,
    val opponentTag: String,
    val myPoints: Int,
)
