package dev.dorravo.launcher.telegram

import dev.dorravo.launcher.auth.AuthClient
import dev.dorravo.launcher.auth.LinkStatusResponse
import kotlinx.coroutines.delay

/** Ждёт, пока бот подтвердит привязку Telegram по коду (опрос /api/launcher/link-status). */
class LinkStatusClient(private val websiteUrl: String) {
    /**
     * Опрашивает статус кода каждые [intervalMs], пока код не привязан, не истёк
     * или не прошло [timeoutMs]; возвращает последний ответ.
     */
    suspend fun waitForLink(code: String, timeoutMs: Long, intervalMs: Long = 2_000): LinkStatusResponse {
        val client = AuthClient(websiteUrl)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val status = client.getLinkStatus(code)
            if (status.linked || status.expired || System.currentTimeMillis() >= deadline) return status
            delay(intervalMs)
        }
    }
}
