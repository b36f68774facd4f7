/*
 * Serializable body listing file hashes; the algorithm is sha1 unless another is given.
 */
package dev.dorravo.launcher.modrinth

import kotlinx.serialization.Serializable

@Serializable
internal data class VersionHashesRequest(val hashes: List<String>, val algorithm: String = "sha1")
