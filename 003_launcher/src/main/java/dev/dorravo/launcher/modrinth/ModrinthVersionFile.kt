/*
 * One downloadable version file; when hashes or primary are absent, they decode as an empty map
 * and false.
 */
package dev.dorravo.launcher.modrinth

import kotlinx.serialization.Serializable

@Serializable
public data class ModrinthVersionFile(
    val url: String,
    val filename: String,
    val hashes: Map<String, String> = emptyMap(),
    val primary: Boolean = false,
)
