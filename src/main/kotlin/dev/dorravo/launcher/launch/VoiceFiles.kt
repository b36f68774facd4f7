package dev.dorravo.launcher.launch

import kotlinx.serialization.Serializable

/** One sound of a voice / music manifest. */
@Serializable
internal data class VoiceFile(
    val id: String,
    val path: String,
    val sha256: String,
    val sizeBytes: Long,
)

/** resourcepacks/<pack>/index.json: what the last sync installed (sound id -> sha256). */
@Serializable
internal data class VoiceIndex(
    val manifestVersion: String,
    val files: Map<String, String>,
)

/** /dorravo-resourcepack.json on the site. */
@Serializable
internal data class HfResourcePackManifest(
    val url: String,
    val sha1: String,
    val sizeBytes: Long,
)
