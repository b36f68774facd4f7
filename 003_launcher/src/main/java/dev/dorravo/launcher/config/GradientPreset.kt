/*
 * Four serializable gradient preset choices, each stored by its constant name.
 */
package dev.dorravo.launcher.config

import kotlinx.serialization.Serializable

@Serializable
enum class GradientPreset {
    AURORA,
    OCEAN,
    SUNSET,
    MIDNIGHT
}
