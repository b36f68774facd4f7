package dev.dorravo.launcher.errors

import dev.dorravo.launcher.storage.ExceptionUtils

/**
 * Какие сбои не показывать пользователю: отмена корутины / прерывание потока (в том числе завёрнутые)
 * — это не ошибка, а уход со страницы или новый запрос.
 */
object ErrorFilter {
    fun isIgnorable(error: Throwable): Boolean = ExceptionUtils.isCancellation(error)

    fun isExpected(error: Throwable): Boolean = isIgnorable(error)

    fun isIgnored(error: Throwable): Boolean = isIgnorable(error)
}
