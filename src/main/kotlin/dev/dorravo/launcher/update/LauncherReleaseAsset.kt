package dev.dorravo.launcher.update

import kotlinx.serialization.Serializable

/** Файл релиза лаунчера для одной платформы / канала установки. */
@Serializable
data class LauncherReleaseAsset(
    val id: String = "",
    val platform: String = "",
    val filename: String = "",
    val url: String,
    val sha256: String = "",
    val size: Long = 0,
)
