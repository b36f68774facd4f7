/*
 * Carries registration username, password, captcha id and captcha answer, all kotlinx-serializable
 * strings.
 */
package dev.dorravo.launcher.auth

import kotlinx.serialization.Serializable

@Serializable
data class LauncherRegisterRequest(
    val username: String,
    val password: String,
    val captchaId: String,
    val captchaAnswer: String,
)
