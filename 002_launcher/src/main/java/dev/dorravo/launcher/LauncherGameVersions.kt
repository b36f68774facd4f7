/*
 * Holds the Minecraft and Fabric Loader version strings as compile-time constants.
 */
package dev.dorravo.launcher

object LauncherGameVersions {
    const val MINECRAFT = "26.1.2"
	const val FABRIC_LOADER = "0.18.4"
}
