/*
 * A profile library entry: a colon-separated name plus an optional repository url.
 */
package dev.dorravo.launcher.fabric

import kotlinx.serialization.Serializable

@Serializable
data class FabricProfileLibrary(val name: String, val url: String? = null)
