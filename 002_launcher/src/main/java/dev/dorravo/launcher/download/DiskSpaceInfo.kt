/*
 * Holds required and available disk bytes with a sufficiency flag, and converts each to binary
 * gigabytes by dividing by 1024³.
 */
package dev.dorravo.launcher.download

data class DiskSpaceInfo(
    val requiredBytes: Long,
    val availableBytes: Long,
    val sufficient: Boolean,
) {
    fun requiredGb(): Double = requiredBytes / (1024.0 * 1024.0 * 1024.0)
    fun availableGb(): Double = availableBytes / (1024.0 * 1024.0 * 1024.0)
}
