/*
 * Wraps the launcher's HTTP authentication endpoints: password login, captcha-backed registration,
 * one-time auth codes, Telegram sessions, password reset and password change. Every call builds
 * its URL from baseUrl and sends JSON or a query parameter. It reads the body as text, throws
 * LauncherAuthException with the HTTP status and raw body on any non-success status, and otherwise
 * decodes with the shared lenient Json instance. Responses that yield an account pass through
 * validateAuthResponse before AccountFactory builds a LauncherAccount. Telegram and reset flows
 * are started first and then polled by code until a terminal status arrives or the deadline
 * passes.
 */
package dev.dorravo.launcher.auth

import dev.dorravo.launcher.http.ApiClient
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json

class AuthClient private constructor(
    private val baseUrl: String,
    private val httpClient: HttpClient
) {
    /**
     * Unknown keys are ignored, so extra server fields do not break decoding; missing required
     * fields still throw during decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Public entry point; every instance built this way reuses the client returned by
     * ApiClient.getClient().
     */
    constructor(baseUrl: String) : this(baseUrl, ApiClient.getClient())

    /**
     * Only the username is trimmed; the password is sent exactly as typed, so surrounding spaces
     * remain part of it.
     */
    suspend fun login(username: String, password: String): LauncherAccount {
        val request = LauncherLoginRequest(
            username = username.trim(),
            password = password
        )
        val url = baseUrl.trimEnd('/') + "/api/launcher/login"
        val response = httpClient.post(url) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // The body is read before the status check so that the server's error text travels inside
        // the exception.
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw LauncherAuthException(response.status.value, body)
        }
        val auth = validateAuthResponse(json.decodeFromString<LauncherAuthResponse>(body))
        // The non-null assertions cannot fail here, because validateAuthResponse has already
        // rejected null or blank username and uuid.
        val username = auth.username!!
        val uuid = auth.uuid!!
        val account = AccountFactory.createAccount(
            username = username,
            uuid = uuid,
            cabinetToken = auth.cabinetToken,
            cabinetExpiresAt = auth.cabinetExpiresAt
        )
        return account
    }

    suspend fun fetchCaptcha(): LauncherCaptchaResponse {
        val url = baseUrl.trimEnd('/') + "/api/launcher/captcha"
        val response = httpClient.get(url)
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw LauncherAuthException(response.status.value, body)
        }
        return json.decodeFromString(body)
    }

    suspend fun register(
        username: String,
        password: String,
        captchaId: String,
        captchaAnswer: String
    ): LauncherAccount {
        // The captcha answer is trimmed but not case-changed, while captchaId is sent unchanged.
        val request = LauncherRegisterRequest(
            username = username.trim(),
            password = password,
            captchaId = captchaId,
            captchaAnswer = captchaAnswer.trim()
        )
        val url = baseUrl.trimEnd('/') + "/api/launcher/register"
        val response = httpClient.post(url) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw LauncherAuthException(response.status.value, body)
        }
        val auth = validateAuthResponse(json.decodeFromString<LauncherAuthResponse>(body))
        val username = auth.username!!
        val uuid = auth.uuid!!
        val account = AccountFactory.createAccount(
            username = username,
            uuid = uuid,
            cabinetToken = auth.cabinetToken,
            cabinetExpiresAt = auth.cabinetExpiresAt
        )
        return account
    }

    suspend fun loginWithAuthCode(code: String): LauncherAccount {
        // Codes are normalized the same way in every code-based call, e.g. " ab12 " becomes
        // "AB12", so a code typed in lowercase still matches.
        val request = LauncherAuthCodeRequest(code.trim().uppercase())
        val url = baseUrl.trimEnd('/') + "/api/launcher/auth-code"
        val response = httpClient.post(url) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw LauncherAuthException(response.status.value, body)
        }
        val auth = validateAuthResponse(json.decodeFromString<LauncherAuthResponse>(body))
        val username = auth.username!!
        val uuid = auth.uuid!!
        val account = AccountFactory.createAccount(
            username = username,
            uuid = uuid,
            cabinetToken = auth.cabinetToken,
            cabinetExpiresAt = auth.cabinetExpiresAt
        )
        return account
    }

    suspend fun getLinkStatus(code: String): LinkStatusResponse {
        val url = baseUrl.trimEnd('/') + "/api/launcher/link-status"
        val response = httpClient.get(url) {
            // The code goes into the query string as the "code" parameter rather than into a JSON
            // body.
            url { parameters.append("code", code.trim().uppercase()) }
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw LauncherAuthException(response.status.value, body)
        }
        return json.decodeFromString(body)
    }

    suspend fun startTgSession(
        login: String,
        username: String?
    ): TgSessionResponse {
        val url = baseUrl.trimEnd('/') + "/api/launcher/tg-session"
        val response = httpClient.post(url) {
            contentType(ContentType.Application.Json)
            setBody(
                TgSessionRequest(
                    mode = login,
                    username = username?.trim()?.takeIf { it.isNotEmpty() }
                )
            )
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw LauncherAuthException(response.status.value, body)
        }
        return json.decodeFromString(body)
    }

    suspend fun startPasswordReset(login: String): PasswordResetStartResponse {
        val url = baseUrl.trimEnd('/') + "/api/launcher/password-reset/start"
        val response = httpClient.post(url) {
            contentType(ContentType.Application.Json)
            setBody(PasswordResetStartRequest(username = login.trim()))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw LauncherAuthException(response.status.value, body)
        }
        return json.decodeFromString(body)
    }

    suspend fun getPasswordResetStatus(code: String): PasswordResetStatusResponse {
        val url = baseUrl.trimEnd('/') + "/api/launcher/password-reset/status"
        val response = httpClient.get(url) {
            url { parameters.append("code", code.trim().uppercase()) }
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw LauncherAuthException(response.status.value, body)
        }
        return json.decodeFromString(body)
    }

    suspend fun pollPasswordReset(
        code: String,
        timeoutMillis: Long,
        onStatus: (suspend (PasswordResetStatusResponse) -> Unit)?
    ): PasswordResetStatusResponse {
        // Each pass sends one status request, reports it to onStatus, and then returns or waits
        // 3000 ms. With timeoutMillis 10000, requests go out at about 0, 3, 6 and 9 seconds plus
        // network time. A zero or negative timeout sends no request and fails at once.
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            val status = getPasswordResetStatus(code)
            onStatus?.invoke(status)
            // Only these three statuses end the loop; any other value, such as a pending state,
            // keeps polling.
            if (status.status == "approved" ||
                status.status == "expired" ||
                status.status == "error"
            ) {
                return status
            }
            delay(3000)
        }
        // error() throws IllegalStateException rather than LauncherAuthException, so callers must
        // catch both kinds. HTTP failures inside the loop propagate immediately and stop polling.
        error("Password reset timed out")
    }

    /**
     * The new password is sent untrimmed, and the same code normalization applies as in the status
     * calls.
     */
    suspend fun finishPasswordReset(code: String, newPassword: String): LauncherAccount {
        val request = PasswordResetFinishRequest(
            code = code.trim().uppercase(),
            password = newPassword
        )
        val url = baseUrl.trimEnd('/') + "/api/launcher/password-reset/finish"
        val response = httpClient.post(url) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw LauncherAuthException(response.status.value, body)
        }
        val auth = validateAuthResponse(json.decodeFromString<LauncherAuthResponse>(body))
        val username = auth.username!!
        val uuid = auth.uuid!!
        return AccountFactory.createAccount(
            username = username,
            uuid = uuid,
            cabinetToken = auth.cabinetToken,
            cabinetExpiresAt = auth.cabinetExpiresAt
        )
    }

    suspend fun changePassword(token: String, newPassword: String): String {
        val url = baseUrl.trimEnd('/') + "/api/account/password"
        val response = httpClient.post(url) {
            contentType(ContentType.Application.Json)
            // The caller's token is sent as a Bearer credential; this endpoint sits under
            // /api/account rather than /api/launcher.
            header(HttpHeaders.Authorization, "Bearer $token")
            setBody(ChangePasswordRequest(password = newPassword))
        }
        val body = response.bodyAsText()
        // A 401 is handled before the generic check so that an empty body is replaced by a JSON
        // statusMessage meaning the session has expired. Callers can then show that message to the
        // user.
        if (response.status.value == 401) {
            val safeBody = body.ifBlank {
                "{\"statusMessage\":\"Сессия истекла\"}"
            }
            throw LauncherAuthException(401, safeBody)
        }
        if (!response.status.isSuccess()) {
            throw LauncherAuthException(response.status.value, body)
        }
        // A malformed success body is turned into null instead of throwing a serialization
        // exception.
        val changed = runCatching {
            json.decodeFromString<ChangePasswordResponse>(body)
        }.getOrNull()
        // Both an undecodable body and ok=false end up as a 500 LauncherAuthException. The raw
        // body is used, or a fixed text when the body is blank.
        if (changed?.ok != true) {
            throw LauncherAuthException(500, body.ifBlank { "Invalid password response" })
        }
        // A fixed confirmation message is used when the server returns none.
        return changed.message ?: "Пароль обновлён"
    }

    suspend fun getTgStatus(code: String): TgStatusResponse {
        val url = baseUrl.trimEnd('/') + "/api/launcher/tg-status"
        val response = httpClient.get(url) {
            url { parameters.append("code", code.trim().uppercase()) }
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw LauncherAuthException(response.status.value, body)
        }
        return json.decodeFromString(body)
    }

    suspend fun pollTgStatus(
        code: String,
        timeoutMillis: Long,
        onStatus: (suspend (TgStatusResponse) -> Unit)?
    ): TgStatusResponse {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            val status = getTgStatus(code)
            onStatus?.invoke(status)
            // Unlike the password-reset poll, needs_username is also terminal here, because the
            // caller must supply a username before the flow can continue.
            if (status.status == "approved" ||
                status.status == "needs_username" ||
                status.status == "expired" ||
                status.status == "error"
            ) {
                return status
            }
            delay(3000)
        }
        error("Telegram auth timed out")
    }

    // Accepts only a successful response with an identity and a valid, unexpired cabinet token
    private fun validateAuthResponse(response: LauncherAuthResponse): LauncherAuthResponse {
        // The token must be exactly 64 lowercase hex characters, so uppercase hex fails the check.
        // cabinetExpiresAt is compared with System.currentTimeMillis(), so it is treated as epoch
        // milliseconds. A missing expiry counts as 0 and is always rejected.
        val valid = response.ok &&
            !response.username.isNullOrBlank() &&
            !response.uuid.isNullOrBlank() &&
            response.cabinetToken?.matches(Regex("[a-f0-9]{64}")) == true &&
            (response.cabinetExpiresAt ?: 0L) > System.currentTimeMillis()
        if (!valid) {
            // All rejected cases share one 500 error, which makes them indistinguishable to the
            // caller from a server-side failure.
            throw LauncherAuthException(500, "Invalid auth response")
        }
        return response
    }
}
