/*
 * Launch data from either profile format: legacy profiles fill legacyMinecraftArguments and
 * assets, others launchArguments.
 */
package dev.dorravo.launcher.forge

import dev.dorravo.launcher.neoforge.NeoForgeLaunchArguments

data class ParsedForgeProfile(
    val mainClass: String,
    val libraryNames: List<String>,
    val launchArguments: NeoForgeLaunchArguments? = null,
    val legacyMinecraftArguments: String? = null,
    val assets: String? = null,
)
