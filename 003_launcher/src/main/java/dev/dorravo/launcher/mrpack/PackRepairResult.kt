package dev.dorravo.launcher.mrpack

/** Result of a pack integrity pass over an instance. */
data class PackRepairResult(
    val checked: Int,
    val repaired: Int,
    val missing: List<String>
)
