/*
 * Serializable record of one loader version, with stable defaulting to false when omitted from the
 * decoded input.
 */
package dev.dorravo.launcher.version

import kotlinx.serialization.Serializable

@Serializable
data class FabricLoaderVersion(val version: String, val stable: Boolean = false)
