/*
 * Holds one lazily built Ktor CIO HTTP client that callers share through getClient, with JSON
 * decoding that ignores unknown keys, timeouts, a 64-connection pool and automatic retries.
 * Retries cover 5xx responses and IllegalStateException messages mentioning Content-Length, except
 * for URLs that isAuthEndpoint recognises. close sets the closed flag and closes the client once.
 */
package dev.dorravo.launcher.http

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

object ApiClient {

    private val json: Json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Volatile makes a flag set by close on one thread visible to others.
     */
    @Volatile
    private var closed: Boolean = false

    private val client: Lazy<HttpClient> = lazy {
        HttpClient(CIO) {
            install(HttpRequestRetry) {
                // Up to two extra attempts for status 500–599 only, so 4xx responses are returned
                // at once.
                retryIf(maxRetries = 2) { request, response ->
                    response.status.value in 500..599 && !isAuthEndpoint(request.url.toString())
                }
                retryOnExceptionIf(maxRetries = 3) { requestBuilder, cause ->
                    cause is IllegalStateException &&
                        cause.message?.contains("Content-Length", ignoreCase = true) == true &&
                        !isAuthEndpoint(requestBuilder.url.toString())
                }
                // The delay grows by a factor of 2 per retry and is capped at 4000 ms;
                // randomization is off, so the timings are repeatable.
                exponentialDelay(baseDelayMs = 400, maxDelayMs = 4000, base = 2.0, randomizationMs = 0)
            }

            install(HttpTimeout) {
                connectTimeoutMillis = 60_000
                // A whole request may last an hour, but five minutes without socket data fails it.
                socketTimeoutMillis = 300_000
                requestTimeoutMillis = 3_600_000
            }
            install(ContentNegotiation) {
                json(json)
            }
            engine {
                maxConnectionsCount = 64
            }
        }
    }

    /** Текущий клиент (ленивое создание). */
    fun getClient(): HttpClient = client.value

    /**
     * Закрыть клиент, освободив все пулы соединений/потоков Ktor. Идемпотентно.
     */
    fun close() {
        if (closed) return
        closed = true
        runCatching { getClient().close() }
    }

    /** Эндпоинты авторизации и паролей, запросы к которым не повторяются автоматически. */
    private fun isAuthEndpoint(url: String): Boolean {
        // The query and trailing slash are dropped before matching, so
        // ".../api/launcher/login/?x=1" becomes ".../api/launcher/login" and matches.
        val path = url.substringBefore('?').trimEnd('/')
        return path.endsWith("/api/launcher/login") ||
            path.endsWith("/api/launcher/register") ||
            path.endsWith("/api/launcher/auth-code") ||
            path.endsWith("/api/launcher/tg-session") ||
            path.endsWith("/api/launcher/link-code") ||
            path.endsWith("/api/launcher/password-reset/start") ||
            path.endsWith("/api/launcher/password-reset/finish") ||
            path.endsWith("/api/account/password")
    }
}
