/*
 * Immutable snapshot of RAM, core count, OS, architecture and detected tier.
 */
package dev.dorravo.launcher.system

data class SystemProfile(
    val totalRamGb: Int,
    val availableRamGb: Int,
    val cpuCores: Int,
    val os: String,
    val arch: String,
    val detectedTier: PresetTier,
)
