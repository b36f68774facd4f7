/*
 * Holds the fields read from a mod's fabric.mod.json by ModJarReader, including its dependency and
 * provided-id sets.
 */
package dev.dorravo.launcher.instance

data class FabricModMetadata(
    val id: String,
    val name: String?,
    val depends: Map<String, String>,
    val suggests: Map<String, String>,
    val providedIds: Set<String>,
    val description: String?,
    val version: String?,
)
