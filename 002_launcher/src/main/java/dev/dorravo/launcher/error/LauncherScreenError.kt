package dev.dorravo.launcher.error

/**
 * Only message is required. Hint is null when no advice matched.
 */
data class LauncherScreenError(
    val message: String,
    val hint: String?,
    val technicalDetails: String?,
    val context: String?,
)
