/*
 * Wraps authenticated calls to a website's account, skin and creator-studio endpoints and returns
 * deserialized models. Each request joins websiteUrl, with trailing slashes trimmed, to a fixed
 * path and sends liteToken as a Bearer header. Account fetches turn 401 into UnauthorizedException
 * and other non-2xx statuses into IllegalStateException. Creator-studio calls turn any non-2xx
 * status into ApiException, and skin uploads go through parseSkinResponse. The class keeps no
 * mutable state, so calls may run in any order.
 */
package dev.dorravo.launcher.profile

import dev.dorravo.launcher.http.ApiClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class LauncherApiClient private constructor(
    private val websiteUrl: String,
    private val liteToken: String,
    private val httpClient: HttpClient,
) {
    /**
     * Public callers get the client from ApiClient.getClient(); the private primary constructor is
     * the only way to supply a different HttpClient.
     */
    constructor(websiteUrl: String, liteToken: String) : this(websiteUrl, liteToken, ApiClient.getClient())

    suspend fun fetchOverview(): CabinetOverview {
        // Trimming keeps the joined URL to a single slash: a base ending in "//" loses both
        // slashes before "/api/account/overview" is appended.
        val response = httpClient.get("${websiteUrl.trimEnd('/')}/api/account/overview") {
            header(HttpHeaders.Authorization, "Bearer $liteToken")
        }
        // 401 is checked before the generic success test so callers can tell a rejected token
        // apart from other failures, which error() raises as IllegalStateException.
        if (response.status.value == 401) throw UnauthorizedException()
        if (!response.status.isSuccess()) {
            error("Cabinet HTTP ${response.status.value}")
        }
        // A 2xx body is deserialized into the declared return type.
        return response.body()
    }

    suspend fun fetchAchievements(): CabinetAchievements {
        val response = httpClient.get("${websiteUrl.trimEnd('/')}/api/account/achievements") {
            header(HttpHeaders.Authorization, "Bearer $liteToken")
        }
        if (response.status.value == 401) throw UnauthorizedException()
        if (!response.status.isSuccess()) {
            error("Cabinet HTTP ${response.status.value}")
        }
        return response.body()
    }

    suspend fun fetchWars(): CabinetWars {
        val response = httpClient.get("${websiteUrl.trimEnd('/')}/api/account/wars") {
            header(HttpHeaders.Authorization, "Bearer $liteToken")
        }
        if (response.status.value == 401) throw UnauthorizedException()
        if (!response.status.isSuccess()) {
            error("Cabinet HTTP ${response.status.value}")
        }
        return response.body()
    }

    suspend fun fetchSkin(): CabinetSkin {
        val response = httpClient.get("${websiteUrl.trimEnd('/')}/api/account/skin") {
            header(HttpHeaders.Authorization, "Bearer $liteToken")
        }
        if (response.status.value == 401) throw UnauthorizedException()
        if (!response.status.isSuccess()) {
            error("Cabinet HTTP ${response.status.value}")
        }
        return response.body()
    }

    suspend fun fetchCreatorStudioAccess(): CreatorStudioAccess {
        val response = httpClient.get("${websiteUrl.trimEnd('/')}/api/creator-studio/installer/access") {
            header(HttpHeaders.Authorization, "Bearer $liteToken")
        }
        // No separate 401 branch here, so an unauthorized reply surfaces as ApiException with the
        // status code in its message.
        if (!response.status.isSuccess()) throw ApiException("Creator Studio: ${response.status.value}")
        return response.body()
    }

    suspend fun fetchCreatorStudioTicket(): CreatorStudioTicket {
        // POST with no body; only the Bearer header is sent.
        val response = httpClient.post("${websiteUrl.trimEnd('/')}/api/creator-studio/installer/ticket") {
            header(HttpHeaders.Authorization, "Bearer $liteToken")
        }
        if (!response.status.isSuccess()) throw ApiException("Creator Studio: ${response.status.value}")
        return response.body()
    }

    /**
     * Sends a multipart form with the model text field and a file part.
     */
    suspend fun uploadSkin(bytes: ByteArray, model: String): CabinetSkin {
        val response = httpClient.post("${websiteUrl.trimEnd('/')}/api/account/skin") {
            setBody(
                MultiPartFormDataContent(
                    formData {
                        append("model", model)
                        append(
                            "file",
                            bytes,
                            Headers.build {
                                // The part is always labelled image/png with filename skin.png,
                                // whatever the bytes contain.
                                append(HttpHeaders.ContentType, "image/png")
                                append(HttpHeaders.ContentDisposition, "filename=\"skin.png\"")
                            },
                        )
                    },
                ),
            )
            header(HttpHeaders.Authorization, "Bearer $liteToken")
        }
        return parseSkinResponse(response)
    }

    /**
     * Uses the URL exactly as given, without websiteUrl or the Bearer header.
     */
    suspend fun fetchBytes(url: String): ByteArray = httpClient.get(url).body()

    /**
     * The response is not read, so a non-2xx status does not raise an exception here.
     */
    suspend fun logout() {
        httpClient.post("${websiteUrl.trimEnd('/')}/api/launcher/cabinet-logout") {
            header(HttpHeaders.Authorization, "Bearer $liteToken")
        }
    }

    /**
     * Checks run in order: 401, then 429 with a fixed message, then any other non-2xx, and only
     * after that the body is decoded.
     */
    private suspend fun parseSkinResponse(response: HttpResponse): CabinetSkin {
        if (response.status.value == 401) throw UnauthorizedException()
        if (response.status.value == 429) throw ApiException("Слишком часто. Попробуйте позже.")
        if (!response.status.isSuccess()) {
            // Prefer the server's JSON "message" field; fall back to a generic text with the status code.
            val message = runCatching {
                // A non-JSON body, a non-object or a non-primitive "message" all throw inside
                // runCatching and yield null. For example, a 500 with body {"message":"Too large"}
                // gives ApiException("Too large"), while a plain-text body gives the generic text
                // with 500.
                val json = Json.parseToJsonElement(response.bodyAsText())
                json.jsonObject["message"]?.jsonPrimitive?.content
            }.getOrNull()
            throw ApiException(message ?: "Ошибка сервера (${response.status.value})")
        }
        return response.body()
    }
}
