package dev.dorravo.launcher.download

/**
 * hasSpace only mirrors sufficient. GB figures use binary units: 1073741824 bytes gives 1.0.
 */
data class DiskSpaceInfo(
    val requiredBytes: Long,
    val availableBytes: Long,
    val sufficient: Boolean
) {
    /** True if there is enough free disk space. */
    val hasSpace: Boolean get() = sufficient

    /** Required space in GB. */
    val requiredGB: Double get() = requiredBytes.toDouble() / (1024 * 1024 * 1024)

    /** Available space in GB. */
    val availableGB: Double get() = availableBytes.toDouble() / (1024 * 1024 * 1024)

}
