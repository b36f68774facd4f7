package dev.dorravo.launcher.browser

/** Буфер обмена — тот же, что в dev.dorravo.launcher.platform (часть экранов зовёт его отсюда). */
typealias ClipboardUtil = dev.dorravo.launcher.platform.ClipboardUtil
