/*
 * Serializable status reply where only status is required; every other field defaults to null when
 * omitted.
 */
package dev.dorravo.launcher.auth

import kotlinx.serialization.Serializable

@Serializable
data class TgStatusResponse(
    val status: String,
    val username: String? = null,
    val uuid: String? = null,
    val telegramId: Long? = null,
    val message: String? = null,
    val cabinetToken: String? = null,
    val cabinetExpiresAt: Long? = null,
)
