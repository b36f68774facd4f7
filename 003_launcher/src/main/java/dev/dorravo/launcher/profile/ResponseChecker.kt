/*
 * Turns a failing HTTP response into an exception with a readable message, taken from the JSON
 * body when present and otherwise from a fixed fallback per status; successful responses are
 * returned unchanged so the call can be chained.
 */
package dev.dorravo.launcher.profile

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

suspend fun HttpResponse.checkResponse(): HttpResponse {
    val response = this
    // 401 is checked first and throws without reading the body.
    if (response.status.value == 401) {
        throw UnauthorizedException()
    }
    if (response.status.value == 429) {
        val msg = extractErrorMessage(response) ?: "Слишком часто. Попробуйте позже."
        throw ApiException(msg)
    }
    if (response.status.value == 404) {
        val msg = extractErrorMessage(response) ?: "Не найдено."
        throw ApiException(msg)
    }
    if (!response.status.isSuccess()) {
        val msg = extractErrorMessage(response) ?: "Ошибка сервера (${response.status.value})"
        throw ApiException(msg)
    }
    return response
}

/** Текст из поля "message" или "statusMessage" JSON-ответа; null, если его нет или тело не разобрать. */
private suspend fun extractErrorMessage(response: HttpResponse): String? {
    return runCatching {
        val body = response.bodyAsText()
        val json = Json.parseToJsonElement(body).jsonObject
        // "message" wins over "statusMessage"; a non-object body or a non-primitive field throws
        // inside runCatching and ends as null.
        val direct = json["message"] ?: json["statusMessage"]
        val text = direct?.jsonPrimitive?.content
        // Blank text counts as absent, so the caller's fallback message is used instead.
        if (text.isNullOrBlank()) null else text
    }.getOrNull()
}
