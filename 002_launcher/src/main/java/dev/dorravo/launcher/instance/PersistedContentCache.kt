package dev.dorravo.launcher.instance

import kotlinx.serialization.Serializable

/**
 * Persisted snapshot of the scanned content entries for a single instance,
 * tagged with the directory mtime it was taken at.
 */
@Serializable
data class PersistedContentCache(
  /** Directory mtime at the time this snapshot was written. */
  val dirMtime: Long = 0L,
  /** The persisted entries. */
  val entries: List<PersistedContentEntry> = emptyList(),
)
