/*
 * Serializable record of cached Java entries and a millisecond save time; both fields default when
 * absent.
 */
package dev.dorravo.launcher.java

import kotlinx.serialization.Serializable

@Serializable
internal data class JavaDiscoveryCacheFile(
    val entries: List<CachedJavaEntry> = emptyList(),
    val savedAtMs: Long = 0L,
)
