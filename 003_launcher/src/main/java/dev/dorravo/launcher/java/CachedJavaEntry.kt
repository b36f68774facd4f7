/*
 * Serializable record of one Java installation: path, version text, major version and source.
 */
package dev.dorravo.launcher.java

import kotlinx.serialization.Serializable

@Serializable
internal data class CachedJavaEntry(
    val path: String,
    val version: String,
    val majorVersion: Int,
    val source: String,
)
