/*
 * Serializable description of a downloadable file, giving its url, sha1 checksum and integer size.
 */
package dev.dorravo.launcher.minecraft

import kotlinx.serialization.Serializable

@Serializable
data class DownloadFile(val url: String, val sha1: String, val size: Int) {
    companion object
}
