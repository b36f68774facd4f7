package dev.dorravo.launcher.instance

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Subset of a mod's `fabric.mod.json`.
 */
@Serializable
internal data class FabricModJson(
    val id: String,
    val depends: Map<String, JsonElement> = emptyMap(),
    val suggests: Map<String, JsonElement> = emptyMap(),
)
