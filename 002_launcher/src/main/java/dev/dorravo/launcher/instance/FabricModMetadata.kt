/*
 * Immutable value that pairs a mod id with its depends and suggests string maps.
 */
package dev.dorravo.launcher.instance

data class FabricModMetadata(
    val id: String,
    val depends: Map<String, String>,
    val suggests: Map<String, String>
)
