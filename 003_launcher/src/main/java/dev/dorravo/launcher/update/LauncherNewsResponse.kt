/*
 * Wraps the news list. A missing items field decodes to an empty list.
 */
package dev.dorravo.launcher.update

import kotlinx.serialization.Serializable

@Serializable
data class LauncherNewsResponse(
    val items: List<LauncherNewsItem> = emptyList(),
)
