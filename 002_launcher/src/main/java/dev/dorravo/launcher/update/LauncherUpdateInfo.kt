/*
 * checkForUpdate returns this only for a newer release that has an asset.
 */
package dev.dorravo.launcher.update

data class LauncherUpdateInfo(
    val currentVersion: String,
    val remoteVersion: String,
    val asset: LauncherReleaseAsset,
    val releasedAt: String,
)
