/*
 * Describes a launcher release reply, where keys that are absent decode to false or null.
 */
package dev.dorravo.launcher.update

import kotlinx.serialization.Serializable

/**
 * When the assets key is absent, assets is null rather than an empty list.
 */
@Serializable
internal data class LauncherReleaseResponse(
    val available: Boolean = false,
    val version: String? = null,
    val mcVersion: String? = null,
    val releasedAt: String? = null,
    val assets: List<LauncherReleaseAsset>? = null,
)
