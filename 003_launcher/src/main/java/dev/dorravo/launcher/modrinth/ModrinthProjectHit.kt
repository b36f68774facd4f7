/*
 * Serializable Modrinth project entry: missing optional JSON fields fall back to null, and missing
 * downloads fall back to zero.
 */
package dev.dorravo.launcher.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ModrinthProjectHit(
    val project_id: String,
    val title: String,
    val description: String,
    val slug: String,
    @SerialName("icon_url") val iconUrl: String? = null,
    @SerialName("project_type") val projectType: String? = null,
    val author: String? = null,
    val downloads: Int = 0,
    @SerialName("date_modified") val dateModified: String? = null,
) {
    val pageUrl: String get() = "https://modrinth.com/${projectType ?: "mod"}/$slug"
}
