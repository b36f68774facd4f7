package dev.dorravo.launcher.download

import dev.dorravo.launcher.logging.FileLogger

/** Этапы пакетной загрузки: после проверки файлов на диске начинается скачивание недостающих. */
object DownloadSession {
    fun onChecksDone() = FileLogger.info("Download: file checks done")
}
