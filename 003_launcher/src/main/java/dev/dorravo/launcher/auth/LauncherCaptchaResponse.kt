/*
 * Holds a captcha's id and png string, serializable through kotlinx.serialization.
 */
package dev.dorravo.launcher.auth

import kotlinx.serialization.Serializable

@Serializable
data class LauncherCaptchaResponse(
    val id: String,
    val png: String,
)
