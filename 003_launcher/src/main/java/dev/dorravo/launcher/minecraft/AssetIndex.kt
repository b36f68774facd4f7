/*
 * Serializable asset index that maps each string key to its AssetObject entry.
 */
package dev.dorravo.launcher.minecraft

import kotlinx.serialization.Serializable

@Serializable
data class AssetIndex(
    val objects: Map<String, AssetObject>
) {
    companion object
}
