package dev.dorravo.launcher.minecraft

import kotlinx.serialization.Serializable

/** Subset of the version JSON. */
@Serializable
data class VersionJson(
    val id: String,
    val mainClass: String,
    val assetIndex: AssetIndexRef,
    val downloads: VersionDownloads,
    val libraries: List<Library>,
    val javaVersion: JavaVersionRef? = null,
    /** Launch arguments; absent in some version files. */
    val arguments: VersionArguments? = null,
)
