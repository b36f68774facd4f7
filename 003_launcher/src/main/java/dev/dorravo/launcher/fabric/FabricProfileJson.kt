/*
 * Decodes a Fabric profile; a missing libraries field decodes as an empty list.
 */
package dev.dorravo.launcher.fabric

import kotlinx.serialization.Serializable

@Serializable
data class FabricProfileJson(
    val id: String,
    val inheritsFrom: String,
    val mainClass: String,
    val libraries: List<FabricProfileLibrary> = emptyList(),
)
