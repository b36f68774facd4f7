/*
 * Serializable four-level tier scale; SystemProfile records one as its detected tier.
 */
package dev.dorravo.launcher.system

import kotlinx.serialization.Serializable

@Serializable
enum class PresetTier {
    MINIMAL,
    BALANCED,
    PERFORMANCE,
    MAX,
}
