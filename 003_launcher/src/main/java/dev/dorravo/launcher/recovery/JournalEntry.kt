/*
 * Serializable journal record whose startedAt defaults to the construction time in epoch
 * milliseconds.
 */
package dev.dorravo.launcher.recovery

import kotlinx.serialization.Serializable

@Serializable
data class JournalEntry(
    val key: String,
    val type: String,
    val phase: String,
    val startedAt: Long = System.currentTimeMillis(),
    val data: Map<String, String> = emptyMap(),
)
