/*
 * Holds one launcher update candidate: installed and remote versions, the release asset with an
 * optional fallback, channel and apply mode.
 */
package dev.dorravo.launcher.update

data class LauncherUpdateInfo(
    val currentVersion: String,
    val remoteVersion: String,
    val asset: LauncherReleaseAsset,
    val releasedAt: String,
    val channel: InstallChannel,
    val applyMode: UpdateApplyMode,
    val fallbackAsset: LauncherReleaseAsset? = null
) {
    /**
     * Recomputed on each read, passing remoteVersion first, and not part of equals or copy.
     */
    val recommended: Boolean
        get() = LauncherUpdateService.isSeverelyOutdated(remoteVersion, currentVersion)
}
