/*
 * Serializable achievement category with unlocked and total counts; a missing description or
 * iconUrl decodes as an empty string.
 */
package dev.dorravo.launcher.profile

import kotlinx.serialization.Serializable

@Serializable
data class CabinetCategory(
    val id: String,
    val name: String,
    val description: String = "",
    val iconUrl: String = "",
    val unlocked: Int,
    val total: Int
)
