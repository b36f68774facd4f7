package dev.dorravo.launcher.storage

import kotlin.coroutines.cancellation.CancellationException

object ExceptionUtils {
    /** Отмена корутины (в том числе завёрнутая в другое исключение) — не ошибка для пользователя. */
    fun isCancellation(error: Throwable): Boolean =
        generateSequence(error) { it.cause }.take(8).any { it is CancellationException || it is InterruptedException }
}
