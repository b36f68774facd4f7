package dev.dorravo.launcher.update

import kotlinx.serialization.Serializable

/** Метаданные модпака. */
@Serializable
data class RemoteModpack(
    val id: String,
    val name: String,
    val version: String,
    val mcVersion: String,
    val url: String,
    val sha256: String,
    val sizeBytes: Long = 0,
    val updatedAt: String = "",
    val tag: String = "",
    val features: List<String> = emptyList(),
)
