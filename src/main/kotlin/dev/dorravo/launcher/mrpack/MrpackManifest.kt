package dev.dorravo.launcher.mrpack

import kotlinx.serialization.Serializable

/** Содержимое modrinth.index.json. */
@Serializable
data class MrpackManifest(
    val formatVersion: Int = 1,
    val game: String = "minecraft",
    val versionId: String = "",
    val name: String = "",
    val summary: String? = null,
    val files: List<MrpackFile> = emptyList(),
    val dependencies: Map<String, String> = emptyMap(),
)
