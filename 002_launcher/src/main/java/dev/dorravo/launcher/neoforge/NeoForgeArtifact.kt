/*
 * Serializable download entry holding a URL, SHA-1, path and size, which defaults to 0.
 */
package dev.dorravo.launcher.neoforge

import kotlinx.serialization.Serializable

@Serializable
data class NeoForgeArtifact(
    val url:  String,
    val sha1: String,
    val size: Int = 0,
    val path: String,
) {
    companion object
}
