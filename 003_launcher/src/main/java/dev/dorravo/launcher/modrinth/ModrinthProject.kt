/*
 * Serializable Modrinth project record: snake_case JSON keys map to properties, and a missing icon
 * or description becomes null.
 */
package dev.dorravo.launcher.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ModrinthProject(
    val id: String,
    val slug: String,
    val title: String,
    @SerialName("project_type") val projectType: String,
    @SerialName("icon_url") val iconUrl: String? = null,
    val description: String? = null,
) {
    val pageUrl: String get() = "https://modrinth.com/$projectType/$slug"
}
