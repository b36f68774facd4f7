package dev.dorravo.launcher.instance

import kotlinx.serialization.Serializable

/** Persisted cache of an instance's content entries. */
@Serializable
data class PersistedContentCache(
    val schemaVersion: Int = 0,
    val dirMtime: Long = 0,
    val enrichedAtMs: Long = 0,
    val entries: List<PersistedContentEntry> = emptyList(),
)
