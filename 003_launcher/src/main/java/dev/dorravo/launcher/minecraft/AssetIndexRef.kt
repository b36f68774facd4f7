/*
 * Serializable reference to an asset index, giving its id, url, sha1 checksum and integer size.
 */
package dev.dorravo.launcher.minecraft

import kotlinx.serialization.Serializable

@Serializable
data class AssetIndexRef(
    val id: String,
    val url: String,
    val sha1: String,
    val size: Int
) {
    companion object
}
