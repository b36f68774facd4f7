/*
 * Turns an exception and a context label into a LauncherScreenError for display. toScreenError
 * pulls a user message from fromThrowable, an optional advice line from hint, and technical text
 * made of LauncherLog's formatting plus the full stack trace. Both lookups test network exception
 * types on the throwable and its direct cause only.
 */
package dev.dorravo.launcher.error

import dev.dorravo.launcher.auth.LauncherAuthException
import dev.dorravo.launcher.logging.LauncherLog
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object ErrorMapper {
    /**
     * The context is matched as keywords in fromThrowable and is also copied unchanged into the
     * result.
     */
    fun toScreenError(context: String, throwable: Throwable): LauncherScreenError {
        val message = fromThrowable(context, throwable)
        val hint = hint(throwable)
        val technical = buildString {
            appendLine(LauncherLog.formatThrowable(throwable))
            append(throwable.stackTraceToString())
        }

        return LauncherScreenError(
            message = message,
            hint = hint,
            technicalDetails = technical,
            context = context,
        )
    }

    private fun fromThrowable(context: String, throwable: Throwable): String {
        val baseMessage = throwable.message
        // Short messages that are already in Cyrillic are shown to the user unchanged.
        if (baseMessage != null && baseMessage.length <= 300 &&
            (baseMessage.any { it in '\u0400'..'\u04FF' } ||
                baseMessage.contains("завершилась", ignoreCase = true) ||
                baseMessage.contains("не найдена", ignoreCase = true) ||
                baseMessage.contains("не удалось", ignoreCase = true))
        ) {
            // A message such as "Сборка не найдена" returns here, ahead of the auth and network
            // checks, so even a LauncherAuthException with a Cyrillic message shows that message
            // rather than its userMessage.
            return baseMessage
        }

        // Reached only when the message is null, longer than 300 characters or free of Cyrillic
        // letters; a null userMessage falls through.
        val authMessage = (throwable as? LauncherAuthException)?.userMessage
        if (authMessage != null) return authMessage

        // The first match wins, so exception types beat context keywords: a ConnectException cause
        // with context "Launch" yields the connect text.
        return when {
            throwable is UnknownHostException || throwable.cause is UnknownHostException ->
                "Нет подключения к интернету или сервер недоступен."

            throwable is ConnectException || throwable.cause is ConnectException ->
                "Не удалось подключиться к серверу. Проверьте интернет."

            throwable is SocketTimeoutException || throwable.cause is SocketTimeoutException ->
                "Превышено время ожидания ответа сервера."

            // The raw message is embedded whatever its length.
            throwable is IOException && throwable.message?.contains("Java", ignoreCase = true) == true ->
                "Проблема с Java: ${throwable.message}"

            context.contains("Java", ignoreCase = true) ->
                "Не удалось установить или найти Java 25."

            context.contains("Launch", ignoreCase = true) || context.contains("Minecraft", ignoreCase = true) ->
                "Не удалось запустить игру."

            context.contains("modpack", ignoreCase = true) || context.contains("mrpack", ignoreCase = true) ->
                "Не удалось установить или обновить сборку."

            context.contains("auth", ignoreCase = true) || context.contains("login", ignoreCase = true) ->
                "Ошибка входа в аккаунт."

            context.contains("catalog", ignoreCase = true) ->
                "Не удалось загрузить каталог сборок."

            context.contains("Telegram", ignoreCase = true) ->
                "Не удалось привязать Telegram."

            context.contains("launcher update", ignoreCase = true) ->
                "Не удалось обновить лаунчер."

            // Anything unmatched falls to the fallback, which shows the message if under 200
            // characters, else a generic text naming the context.
            context.contains("repair", ignoreCase = true) ->
                "Не удалось проверить или восстановить файлы сборки."

            else -> throwable.message?.takeIf { it.length < 200 } ?: "Произошла ошибка: $context"
        }
    }

    /**
     * Ignores the context label and returns null when nothing matches.
     */
    private fun hint(throwable: Throwable): String? {
        return when {
            throwable is UnknownHostException || throwable.cause is UnknownHostException ->
                "Проверьте подключение к интернету и повторите попытку."

            throwable is ConnectException || throwable.cause is ConnectException ->
                "Убедитесь, что сайт сервера доступен, и попробуйте снова."

            throwable is SocketTimeoutException || throwable.cause is SocketTimeoutException ->
                "Сервер отвечает слишком долго. Попробуйте позже."

            throwable is LauncherAuthException ->
                "Проверьте логин и пароль или получите новый код в Telegram-боте."

            throwable.message?.contains("Java 25", ignoreCase = true) == true ->
                "Установите Java 25 через мастер настройки или укажите путь в «Настройки → Хранилище»."

            throwable.message?.contains("Java", ignoreCase = true) == true ->
                "Установите Java 25 через мастер настройки или укажите путь в «Настройки → Хранилище»."

            // A "not found" message gets this advice only if it doesn't also mention Java.
            throwable.message?.contains("not found", ignoreCase = true) == true ->
                "Проверьте, что файлы сборки на месте, или переустановите сборку."

            else -> null
        }
    }
}
