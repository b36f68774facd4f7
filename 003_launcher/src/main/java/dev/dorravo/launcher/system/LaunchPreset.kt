/*
 * Serializable set of five launch presets: AUTO plus the four PresetTier names.
 */
package dev.dorravo.launcher.system

import kotlinx.serialization.Serializable

@Serializable
enum class LaunchPreset {
    AUTO,
    MINIMAL,
    BALANCED,
    PERFORMANCE,
    MAX,
}
