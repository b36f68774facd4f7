package dev.dorravo.launcher.instance

import kotlinx.serialization.Serializable

/** Parsed fields from a mod's fabric.mod.json. */
@Serializable
private data class FabricModJson(
    val id: String,
    val name: String? = null,
    val depends: Map<String, String> = emptyMap(),
    val suggests: Map<String, String> = emptyMap(),
)
