/*
 * Pairs a version id with its url for kotlinx.serialization; both fields are required and have no
 * defaults.
 */
package dev.dorravo.launcher.minecraft

import kotlinx.serialization.Serializable

@Serializable
data class VersionEntry(
    val id: String,
    val url: String,
)
