/*
 * Wraps one required client DownloadFile for kotlinx.serialization; decoding fails when the client
 * field is absent.
 */
package dev.dorravo.launcher.minecraft

import kotlinx.serialization.Serializable

@Serializable
data class VersionDownloads(
    val client: DownloadFile,
)
