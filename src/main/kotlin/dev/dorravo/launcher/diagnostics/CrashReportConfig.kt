package dev.dorravo.launcher.diagnostics

import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.config.LauncherConfig
import java.security.SecureRandom

/**
 * Откуда [CrashUploader] берёт адрес сайта и учётную запись. Лаунчер подставляет
 * свои источники при старте; по умолчанию — адрес из конфига по умолчанию и без входа.
 */
object CrashReportConfig {
    @Volatile
    var baseUrlProvider: () -> String = { LauncherConfig().websiteUrl }

    @Volatile
    var accountProvider: () -> LauncherAccount? = { null }

    private val random = SecureRandom()

    /** Общий секрет подписи отчётов без входа в аккаунт; без него такие отчёты не отправляются. */
    fun readIngestSecret(): String? = System.getenv("HF_CRASH_INGEST_SECRET")?.takeIf { it.isNotBlank() }

    fun createNonce(): String = ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) }
}
