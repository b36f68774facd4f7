/*
 * Holds one node's text, category, position, required ids and unlock and visibility flags as an
 * immutable serializable record.
 */
package dev.dorravo.launcher.profile

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless id, name and categoryId are present, while every other missing field takes
 * its default.
 */
@Serializable
data class CabinetNode(
    val id: String,
    val name: String,
    val description: String = "",
    val iconUrl: String = "",
    val rarity: String = "common",
    val categoryId: String,
    val categoryName: String = "",
    val x: Float = 0f,
    val y: Float = 0f,
    val requiresIds: List<String> = emptyList(),
    val unlocked: Boolean = false,
    val secret: Boolean = false,
    val listed: Boolean = true,
)
