package dev.dorravo.launcher.config

import kotlinx.serialization.Serializable

@Serializable
data class JavaConfig(
    // Single path, used as the major 25 path when no per-major overrides exist.
    val path: String? = null,
    val managedByLauncher: Boolean = false,
    // Per-major override: key is the major number as a string (e.g. "17").
    val pathOverrides: Map<String, String> = emptyMap(),
    val managedMajors: List<Int> = emptyList()
) {
    /**
     * An override wins. The plain path is used only for major 25 when the map is empty, so major
     * 17 with no override gives null.
     */
    fun pathOverride(major: Int): String? =
        pathOverrides[major.toString()]
            ?: path.takeIf { major == 25 && pathOverrides.isEmpty() }
}
