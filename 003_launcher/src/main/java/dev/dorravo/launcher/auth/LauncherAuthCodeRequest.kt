/*
 * Serializable wrapper whose only field is one code string.
 */
package dev.dorravo.launcher.auth

import kotlinx.serialization.Serializable

@Serializable
data class LauncherAuthCodeRequest(
    val code: String,
)
