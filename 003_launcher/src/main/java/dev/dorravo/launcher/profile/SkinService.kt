/*
 * Wraps the website's skin and account endpoints behind suspend functions that share one
 * HttpClient, taken from ApiClient by the public constructor. Every call except downloadSkin
 * builds its URL from the trimmed base, adds a bearer token through addAuthHeader, and passes the
 * response through checkResponse before reading the typed body. Some endpoints return an envelope,
 * and the service unwraps it so callers get the inner value.
 */
package dev.dorravo.launcher.profile

import dev.dorravo.launcher.http.ApiClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

class SkinService private constructor(
    private val websiteUrl: String,
    private val token: String,
    private val client: HttpClient
) {
    /**
     * The private constructor takes the client directly, while public callers always get the
     * client returned by ApiClient.getClient().
     */
    constructor(websiteUrl: String, token: String) : this(websiteUrl, token, ApiClient.getClient())

    /**
     * Trailing slashes are stripped so that joining with paths such as "/api/skins/catalog" gives
     * one slash, for example "site/" becomes "site".
     */
    private fun baseUrl(): String = websiteUrl.trimEnd('/')

    private fun HttpRequestBuilder.addAuthHeader() {
        header(HttpHeaders.Authorization, "Bearer $token")
    }

    suspend fun fetchSkinCatalog(): SkinCatalog {
        return client.get("${baseUrl()}/api/skins/catalog") {
            addAuthHeader()
        }.checkResponse().body()
    }

    suspend fun fetchCommunitySkins(sort: SkinSort, query: String, page: Int): CommunitySkinPage {
        return client.get("${baseUrl()}/api/skins/community") {
            addAuthHeader()
            parameter("sort", sort.queryValue)
            // A blank query sends no q parameter, and any other query is trimmed, so " red "
            // becomes q=red.
            if (query.isNotBlank()) parameter("q", query.trim())
            parameter("page", page)
        }.checkResponse().body()
    }

    suspend fun fetchMySubmissions(): List<MySkinSubmission> {
        // The response is read as SubmissionsEnvelope, and only its skins list is returned.
        return client.get("${baseUrl()}/api/account/skins/community") {
            addAuthHeader()
        }.checkResponse().body<SubmissionsEnvelope>().skins
    }

    suspend fun uploadSkin(bytes: ByteArray, name: String, model: String): MySkinSubmission {
        val response = client.submitFormWithBinaryData(
            url = "${baseUrl()}/api/account/skins/community",
            formData = formData {
                appendSkinFormData(name, model, bytes)
            }
        ) {
            addAuthHeader()
        }.checkResponse()
        // Upload responses are wrapped in SubmissionEnvelope, so only the contained skin is
        // returned.
        return response.body<SubmissionEnvelope>().skin
    }

    suspend fun deleteSkin(name: String) {
        // The name is placed into the path as given.
        client.delete("${baseUrl()}/api/account/skins/community/$name") {
            addAuthHeader()
        }.checkResponse()
    }

    suspend fun likeSkin(name: String, like: Boolean): SkinLikeState {
        return client.request("${baseUrl()}/api/account/skins/community/$name/like") {
            // Liking and unliking hit the same URL, and only the HTTP method differs between them.
            method = if (like) HttpMethod.Post else HttpMethod.Delete
            addAuthHeader()
        }.checkResponse().body()
    }

    suspend fun applySkin(skin: SkinRef, name: String): CabinetSkin {
        return client.post("${baseUrl()}/api/account/skin/apply") {
            addAuthHeader()
            contentType(ContentType.Application.Json)
            // Only the skinId from the SkinRef is sent, together with the name, as a JSON body.
            setBody(ApplyRequest(skin.skinId, name))
        }.checkResponse().body()
    }

    // Plain GET without auth header or response check
    suspend fun downloadSkin(url: String): ByteArray {
        return client.get(url).body()
    }

    private fun FormBuilder.appendSkinFormData(
        name: String,
        model: String,
        bytes: ByteArray
    ) {
        // The name and model become plain text parts, and the bytes are sent as a file part
        // labelled image/png and named skin.png.
        append("name", name)
        append("model", model)
        append(
            key = "file",
            value = bytes,
            headers = Headers.build {
                append(HttpHeaders.ContentType, "image/png")
                append(HttpHeaders.ContentDisposition, "filename=\"skin.png\"")
            }
        )
    }
}
