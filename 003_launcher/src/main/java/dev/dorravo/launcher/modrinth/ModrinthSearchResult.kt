/*
 * Decodes one page of project search hits, where any absent field falls back to an empty list or
 * zero.
 */
package dev.dorravo.launcher.modrinth

import kotlinx.serialization.Serializable

@Serializable
data class ModrinthSearchResult(
    val hits: List<ModrinthProjectHit> = emptyList(),
    val offset: Int = 0,
    val limit: Int = 0,
    val total_hits: Int = 0,
)
