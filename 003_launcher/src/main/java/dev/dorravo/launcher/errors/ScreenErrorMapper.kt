/*
 * Turns a throwable raised during a named operation into a LauncherScreenError for display.
 * describe is the only public entry point. It calls describeMessage and describeHint separately,
 * and each runs its own ordered chain of checks where the first match wins. The checks look at the
 * throwable's message, its cause chain via causes, and keywords in the context string. No state is
 * kept between calls.
 */
package dev.dorravo.launcher.errors

import dev.dorravo.launcher.auth.LauncherAuthException
import dev.dorravo.launcher.logging.FileLogger
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.nio.file.FileSystemException

object ScreenErrorMapper {

    /**
     * Message and hint are chosen independently. For example, a RuntimeException with message
     * "boom" and a context containing "catalog" gets the catalog message but a null hint, because
     * nothing in describeHint matches.
     */
    fun describe(context: String, throwable: Throwable): LauncherScreenError {
        val message = describeMessage(context, throwable)
        val hint = describeHint(context, throwable)

        return LauncherScreenError(
            message = message,
            hint = hint,
            technicalDetails = buildString {
                // Technical details always carry both the logger's formatting and the full stack
                // trace, joined by a newline, whichever message was picked.
                append(FileLogger.formatThrowable(throwable))
                append('\n')
                append(throwable.stackTraceToString())
            },
            context = context
        )
    }

    private fun describeMessage(context: String, throwable: Throwable): String {
        // The raw message wins only if it is at most 300 characters, passes isHumanReadable, and
        // is not a bundled-Java or staging error; those get the update wording below instead.
        throwable.message?.let { raw ->
            if (raw.length <= 300 && isHumanReadable(raw)) {
                if (!isBundledOrStagingError(throwable)) return raw
            }
        }

        // Reached only when the raw message was rejected; a null userMessage falls through to the
        // remaining checks.
        if (throwable is LauncherAuthException) {
            throwable.userMessage?.let { return it }
        }

        // Update failures keep the exception class and its message. For example, an IOException
        // with message "ota-staging locked" yields the update text followed by "(IOException):
        // ota-staging locked"; a null or blank message repeats the class name instead.
        if (isLauncherUpdateMessage(context) ||
            isBundledOrStagingError(throwable)
        ) {
            return buildString {
                append("Не удалось обновить лаунчер (")
                append(throwable::class.java.simpleName)
                append("): ")
                append(throwable.message?.takeIf { it.isNotBlank() } ?: throwable::class.java.simpleName)
            }
        }

        // Network checks scan the whole cause chain, so a wrapped UnknownHostException still maps
        // here. Unresolved hosts are tested before refused connections, and those before timeouts.
        if (isNetworkUnavailable(throwable)) {
            return "Нет подключения к интернету или сервер недоступен."
        }

        if (throwable.causes().any { it is ConnectException }) {
            return "Не удалось подключиться к серверу. Проверьте интернет."
        }
        if (throwable.causes().any { it is SocketTimeoutException }) {
            return "Превышено время ожидания ответа сервера."
        }
        // FileSystemException is excluded, so a path error whose message merely contains "Java"
        // falls through to the context checks instead.
        if (throwable is IOException &&
            throwable !is FileSystemException &&
            throwable.message?.contains("Java", ignoreCase = true) == true
        ) {
            return "Проблема с Java: ${throwable.message}"
        }
        // Context keywords are tested in this fixed order and the first hit wins. For example,
        // context "Launch Java" gets the Java message, not the launch one.
        if (context.contains("Java", ignoreCase = true)) {
            return "Не удалось установить или найти Java 25."
        }
        if (context.contains("Launch", ignoreCase = true) || context.contains("Minecraft", ignoreCase = true)) {
            return "Не удалось запустить игру."
        }
        if (context.contains("modpack", ignoreCase = true) || context.contains("mrpack", ignoreCase = true)) {
            return "Не удалось установить или обновить сборку."
        }
        if (context.contains("auth", ignoreCase = true) || context.contains("login", ignoreCase = true)) {
            return "Ошибка входа в аккаунт."
        }
        if (context.contains("catalog", ignoreCase = true)) {
            return "Не удалось загрузить каталог сборок."
        }
        if (context.contains("Telegram", ignoreCase = true)) {
            return "Не удалось привязать Telegram."
        }
        if (context.contains("repair", ignoreCase = true)) {
            return "Не удалось проверить или восстановить файлы сборки."
        }

        // A message under 200 characters is shown even if it is not human-readable; a longer or
        // null message gives a generic text naming the context.
        return throwable.message
            ?.takeIf { it.length < 200 }
            ?: "Произошла ошибка: $context"
    }

    /**
     * Follows the same priority as describeMessage for update, network, connect and timeout cases,
     * then checks by exception type and message text. It returns null when nothing matches, so no
     * hint is shown.
     */
    private fun describeHint(context: String, throwable: Throwable): String? {
        if (isLauncherUpdateMessage(context) || isBundledOrStagingError(throwable)) {
            return "Попробуйте ещё раз. Если ошибка повторяется, скачайте установщик с сайта и установите поверх."
        }
        if (isNetworkUnavailable(throwable)) {
            return "Проверьте подключение к интернету и повторите попытку."
        }
        if (throwable.causes().any { it is ConnectException }) {
            return "Убедитесь, что сайт сервера доступен, и попробуйте снова."
        }
        if (throwable.causes().any { it is SocketTimeoutException }) {
            return "Сервер отвечает слишком долго. Попробуйте позже."
        }
        when {
            // Auth errors are checked only after the network checks, so an auth failure caused by
            // an unresolved host gets the connection hint instead.
            throwable is LauncherAuthException -> {
                return "Проверьте логин и пароль или получите новый код в Telegram-боте."
            }
            !isBundledOrStagingError(throwable) &&
                throwable.message?.contains("Java 25", ignoreCase = true) == true -> {
                return "Установите Java 25 через мастер настройки или укажите путь в «Настройки → Хранилище»."
            }
            !isBundledOrStagingError(throwable) &&
                throwable !is FileSystemException &&
                throwable.message?.contains("Java", ignoreCase = true) == true -> {
                return "Установите Java 25 через мастер настройки или укажите путь в «Настройки → Хранилище»."
            }
            // A "Bundled Java not found" message never reaches this branch, because the first
            // check already returns the update hint for it.
            throwable.message?.contains("not found", ignoreCase = true) == true -> {
                return "Проверьте, что файлы сборки на месте, или переустановите сборку."
            }
        }
        return null
    }

    private fun isLauncherUpdateMessage(context: String): Boolean {
        return context.contains("launcher update", ignoreCase = true) ||
            context.contains("обновление лаунчера", ignoreCase = true)
    }

    private fun isNetworkUnavailable(throwable: Throwable): Boolean {
        if (throwable.causes().any { it is UnknownHostException }) return true
        if (throwable.causes().any { it is UnresolvedAddressException }) return true
        return false
    }

    private fun isBundledOrStagingError(throwable: Throwable): Boolean {
        // A null message becomes empty and so counts as neither case.
        val message = throwable.message.orEmpty()
        return message.contains("Bundled Java not found", ignoreCase = true) ||
            message.contains("ota-staging", ignoreCase = true)
    }

    // Walks the cause chain (the throwable itself first), at most 10 levels deep,
    // stopping at a cause that refers back to itself.
    private fun Throwable.causes(): Sequence<Throwable> =
        generateSequence(this) { next ->
            next.cause.takeIf { it != null && it !== next }
        }.take(10)

    // A message already written for the user (Cyrillic text) is shown as it is.
    private fun isHumanReadable(raw: String): Boolean {
        if (raw.containsCyrillic()) return true
        if (raw.contains("завершилась", ignoreCase = true)) return true
        if (raw.contains("не найдена", ignoreCase = true)) return true
        if (raw.contains("не удалось", ignoreCase = true)) return true
        return false
    }

    /**
     * 0x0400..0x04FF is the basic Unicode Cyrillic block; a single such character is enough to
     * mark the text as user-facing.
     */
    private fun String.containsCyrillic(): Boolean =
        any { it.code in 0x0400..0x04FF }
}
