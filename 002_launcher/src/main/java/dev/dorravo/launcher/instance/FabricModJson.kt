package dev.dorravo.launcher.instance

import kotlinx.serialization.Serializable

/**
 * Subset of a mod's `fabric.mod.json`.
 */
@Serializable
internal data class FabricModJson(
    val id: String,
    val depends: Map<String, String> = emptyMap(),
    val suggests: Map<String, String> = emptyMap(),
)
