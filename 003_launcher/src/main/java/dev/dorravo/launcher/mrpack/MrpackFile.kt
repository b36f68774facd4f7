/*
 * Serializable record of one file's path, hashes, download URLs, and optional env and size.
 */
package dev.dorravo.launcher.mrpack

import kotlinx.serialization.Serializable

@Serializable
data class MrpackFile(
    val path: String,
    val hashes: Map<String, String>,
    val downloads: List<String>,
    val env: Map<String, String>? = null,
    val fileSize: Long? = null,
)
