/*
 * Models one news entry. All four string fields are required when it is decoded.
 */
package dev.dorravo.launcher.update

import kotlinx.serialization.Serializable

@Serializable
data class LauncherNewsItem(
    val title: String,
    val description: String,
    val date: String,
    val url: String,
)
