package dev.dorravo.launcher.ui.screens

/** Уровень строки лога, как его распознаёт [parseLogLine]. */
internal enum class LogLevel { Error, Warn, Game, Info, Other }

/** Строка лога на экране логов. */
internal data class LogEntry(val level: LogLevel, val text: String)

/** Вкладки-фильтры экрана логов. */
internal enum class LogFilter { All, Error, Warn, Info }
