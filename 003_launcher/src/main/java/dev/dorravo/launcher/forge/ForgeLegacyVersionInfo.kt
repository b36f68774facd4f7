/*
 * Legacy Forge version profile for kotlinx serialization; missing optional fields become null,
 * missing libraries an empty list.
 */
package dev.dorravo.launcher.forge

import kotlinx.serialization.Serializable

@Serializable
data class ForgeLegacyVersionInfo(
    val id: String,
    val mainClass: String,
    val minecraftArguments: String? = null,
    val assets: String? = null,
    val inheritsFrom: String? = null,
    val libraries: List<ForgeLegacyLibrary> = emptyList(),
)
