/*
 * Builds the player-facing text for a failed authorization request. It prefers text taken from the
 * response body and falls back to a fixed phrase chosen by the HTTP status.
 */
package dev.dorravo.launcher.auth

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Ошибка запроса авторизации к сайту: HTTP-статус и тело ответа.
 * [userMessage] — текст для игрока: поле "statusMessage"/"message" ответа или сообщение по статусу.
 */
class LauncherAuthException(
    val statusCode: Int,
    val body: String,
) : Exception(messageFor(statusCode, body)) {

    /**
     * Recomputed on each read from the same inputs as the exception message, so both always match,
     * and it is never null in practice.
     */
    val userMessage: String? get() = messageFor(statusCode, body)

    companion object {
        private fun messageFor(statusCode: Int, body: String): String {
            val trimmed = body.trim()
            val fromBody = if (trimmed.startsWith("{")) {
                runCatching {
                    val obj = Json.parseToJsonElement(trimmed) as JsonObject
                    // Keys are tried in this order; a parse failure, a non-object body or no
                    // non-blank string value makes the body yield null.
                    listOf("statusMessage", "message", "error")
                        .firstNotNullOfOrNull { key -> obj[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } }
                }.getOrNull()
            } else {
                // простой текст показываем, только если он для игрока (по-русски)
                trimmed.takeIf { text -> text.length <= 200 && text.any { it in '\u0400'..'\u04FF' } }
            }
            if (fromBody != null) return fromBody
            // Example: status 403 with the plain body "Forbidden" has no Cyrillic, so the shared
            // 401/403 phrase is used.
            return when (statusCode) {
                400 -> "Проверьте введённые данные."
                401, 403 -> "Неверный логин или пароль."
                404 -> "Аккаунт не найден."
                409 -> "Этот ник уже занят."
                429 -> "Слишком много попыток. Попробуйте позже."
                in 500..599 -> "Сервер временно недоступен. Попробуйте позже."
                else -> "Ошибка входа ($statusCode)."
            }
        }
    }
}
