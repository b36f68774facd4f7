/*
 * A serializable record of one war, holding its tags, scores, optional end time and event list.
 */
package dev.dorravo.launcher.profile

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent from the input, while every other field is
 * required.
 */
@Serializable
data class CabinetWar(
    val id: Long,
    val statusLabel: String,
    val attackerTag: String,
    val defenderTag: String,
    /** Optional; empty when absent from the serialized data. */
    val attackerTags: List<String> = emptyList(),
    val defenderTags: List<String> = emptyList(),
    val attackerScore: Int,
    val defenderScore: Int,
    val ourScore: Int,
    val theirScore: Int,
    val opponentTag: String,
    val myPoints: Int,
    val endsAt: Long? = null,
    val events: List<CabinetWarEvent> = emptyList(),
)
