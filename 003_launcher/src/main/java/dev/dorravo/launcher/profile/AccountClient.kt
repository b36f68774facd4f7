/*
 * Calls the account part of a remote API for friends, social settings and a Telegram link code,
 * each as a suspend function. Every public method builds its URL with buildUrl, adds the bearer
 * token with addAuthHeader, sends through the held HttpClient, then runs checkResponse before
 * reading any body. Error statuses therefore surface as exceptions instead of failed decoding. The
 * base URL, token and client are fixed for the object's lifetime.
 */
package dev.dorravo.launcher.profile

import dev.dorravo.launcher.http.ApiClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AccountClient private constructor(
    private val baseUrl: String,
    private val authToken: String,
    private val httpClient: HttpClient
) {
    /**
     * Public entry point, which takes its HttpClient from ApiClient.getClient().
     */
    constructor(baseUrl: String, authToken: String) : this(
        baseUrl, authToken, ApiClient.getClient()
    )

    private fun buildUrl(path: String): String =
        "${baseUrl.trimEnd('/')}/api/account/$path"

    private fun HttpRequestBuilder.addAuthHeader() {
        header(HttpHeaders.Authorization, "Bearer $authToken")
    }

    // Throws on error statuses, preferring the server's "message" field when it can be read.
    private suspend fun HttpResponse.checkResponse() {
        when {
            // 401 and 429 are tested before the generic success check so they get their own
            // exception or message.
            status.value == 401 -> throw UnauthorizedException()
            status.value == 429 -> throw ApiException("Слишком часто. Попробуйте позже.")
            !status.isSuccess() -> {
                // Any failure here yields null, so the status-code message is used instead. This
                // covers a body that is not JSON, is not an object, or lacks a primitive
                // "message".
                val msg = runCatching {
                    val json = Json.parseToJsonElement(bodyAsText()).jsonObject
                    val m = json["message"]
                    m?.jsonPrimitive?.content
                }.getOrNull()
                throw ApiException(msg ?: "Ошибка сервера (${status.value})")
            }
        }
    }

    suspend fun getFriends(): FriendsList {
        val response = httpClient.get(buildUrl("friends")) {
            addAuthHeader()
        }
        response.checkResponse()
        // Decoded only after checkResponse has passed, so a success status is guaranteed here.
        return response.body()
    }

    suspend fun sendFriendRequest(username: String): FriendRequestResult {
        val response = httpClient.post(buildUrl("friends/request")) {
            addAuthHeader()
            contentType(ContentType.Application.Json)
            // The username is trimmed before sending, so surrounding spaces never reach the
            // server.
            setBody(FriendRequestBody(username.trim()))
        }
        response.checkResponse()
        return response.body()
    }

    /**
     * Returns nothing; success means checkResponse did not throw.
     */
    suspend fun acceptFriendRequest(requestId: String) {
        val response = httpClient.post(buildUrl("friends/$requestId/accept")) {
            addAuthHeader()
        }
        response.checkResponse()
    }

    suspend fun declineFriendRequest(requestId: String) {
        val response = httpClient.post(buildUrl("friends/$requestId/decline")) {
            addAuthHeader()
        }
        response.checkResponse()
    }

    suspend fun removeFriend(friendId: String) {
        val response = httpClient.delete(buildUrl("friends/$friendId")) {
            addAuthHeader()
        }
        response.checkResponse()
    }

    suspend fun getSocialSettings(): SocialSettings {
        val response = httpClient.get(buildUrl("social")) {
            addAuthHeader()
        }
        response.checkResponse()
        return response.body()
    }

    suspend fun updateSocialSettings(settings: SocialSettings): SocialSettings {
        val response = httpClient.put(buildUrl("social")) {
            addAuthHeader()
            contentType(ContentType.Application.Json)
            setBody(settings)
        }
        response.checkResponse()
        // Returns the settings as the server sends them back, not the object passed in.
        return response.body()
    }

    suspend fun getTelegramLinkCode(): AccountLinkCode {
        val response = httpClient.post(buildUrl("telegram/link-code")) {
            addAuthHeader()
        }
        response.checkResponse()
        return response.body()
    }
}
