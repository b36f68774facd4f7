package dev.dorravo.launcher.update

/** Пакет обновления открыт внешней программой: перезапуск лаунчера не нужен. */
class OpenPackageApplied : Exception("Пакет обновления открыт для установки")
