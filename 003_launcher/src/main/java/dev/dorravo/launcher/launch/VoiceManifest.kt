package dev.dorravo.launcher.launch

import kotlinx.serialization.Serializable

/**
 * Voice manifest: a version, the URL prefix for the files and the list of voice files.
 */
@Serializable
internal data class VoiceManifest(
    val version: String,
    val baseUrl: String,       // URL prefix for the files
    val files: List<VoiceFile>
)
