/*
 * Reports how many pack files were checked and repaired, and which were missing.
 */
package dev.dorravo.launcher.mrpack

data class PackRepairResult(
    val checked: Int,
    val repaired: Int,
    val missing: List<String>,
)
