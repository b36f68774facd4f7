package dev.dorravo.launcher.auth

import kotlinx.serialization.Serializable

/** Ответ сайта на вход / регистрацию / код: личность игрока и токен кабинета. */
@Serializable
data class LauncherAuthResponse(
    val ok: Boolean = false,
    val username: String? = null,
    val uuid: String? = null,
    val cabinetToken: String? = null,
    val cabinetExpiresAt: Long? = null,
)
