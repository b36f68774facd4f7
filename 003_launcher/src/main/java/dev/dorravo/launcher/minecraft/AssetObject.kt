/*
 * Serializable asset entry holding a hash string and an integer size.
 */
package dev.dorravo.launcher.minecraft

import kotlinx.serialization.Serializable

@Serializable
data class AssetObject(
    val hash: String,
    val size: Int
) {
    companion object
}
