/*
 * Posts launcher diagnostics to the site in the background. setProviders installs the address,
 * account and Java-hint sources and hands the address and account sources to CrashReportConfig as
 * well. The two report methods build a LauncherDiagnosticsBody that send posts on an IO scope.
 * Until setProviders is called, the address source returns null and every report is dropped
 * without a trace.
 */
package dev.dorravo.launcher.diagnostics

import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.http.ApiClient
import dev.dorravo.launcher.logging.FileLogger
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Отправка диагностики лаунчера на сайт (`POST /api/diagnostics/launcher`): ошибки UI-сценариев,
 * неперехваченные исключения и падения игры. Отправка фоновая и необязательная: сбой только логируется.
 */
object DiagnosticsUploader {
    /**
     * SupervisorJob keeps one failed upload from cancelling other uploads on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var baseProvider: () -> String? = { null }

    /** Текущий аккаунт (для имени игрока и секретов, вырезаемых из крэш-бандла). */
    @Volatile
    var accountProvider: () -> LauncherAccount? = { null }
        private set

    @Volatile
    private var javaHintProvider: (String?) -> String? = { null }

    fun setProviders(
        base: () -> String,
        account: () -> LauncherAccount?,
        javaHint: (String?) -> String?,
    ) {
        baseProvider = base
        accountProvider = account
        javaHintProvider = javaHint
        // Те же источники — для выгрузки крэш-бандлов.
        CrashReportConfig.baseUrlProvider = base
        CrashReportConfig.accountProvider = account
    }

    fun reportDiagnostics(scope: String, action: String, message: String, trace: String? = null) {
        // The message is cut to its first 2,000 characters and the trace to its first 12,000; the
        // Java hint is requested with a null instance id, and a throwing provider only drops that
        // field.
        send(
            LauncherDiagnosticsBody(
                category = scope,
                reason = action,
                message = message.take(2_000),
                detail = trace?.take(12_000),
                playerName = runCatching { accountProvider()?.username }.getOrNull(),
                context = listOfNotNull(
                    runCatching { javaHintProvider(null) }.getOrNull()?.let { "java" to it },
                ).toMap(),
            ),
        )
    }

    fun reportGameCrash(instanceId: String, instanceName: String, exitCode: Int, tail: String, serverId: Int? = null) {
        val context = buildMap {
            put("instanceId", instanceId)
            put("instanceName", instanceName)
            put("exitCode", exitCode.toString())
            // Zero or negative server ids are left out of the context.
            serverId?.takeIf { it > 0 }?.let { put("crashReportId", it.toString()) }
            runCatching { javaHintProvider(instanceId) }.getOrNull()?.let { put("java", it) }
        }
        // takeLast keeps the last 12,000 characters of the tail, unlike the first-characters cut
        // in reportDiagnostics.
        send(
            LauncherDiagnosticsBody(
                category = "game",
                reason = "crash",
                message = "Minecraft exited with code $exitCode",
                detail = tail.takeLast(12_000),
                playerName = runCatching { accountProvider()?.username }.getOrNull(),
                context = context,
            ),
        )
    }

    private fun send(body: LauncherDiagnosticsBody) {
        // Trailing slashes are trimmed so the path joins with a single slash; a blank or missing
        // address, or a provider that throws, skips the upload.
        val base = runCatching { baseProvider() }.getOrNull()?.trimEnd('/')
        if (base.isNullOrBlank()) return
        scope.launch {
            runCatching {
                val response = ApiClient.getClient().post("$base/api/diagnostics/launcher") {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
                // Non-2xx statuses and exceptions are only written to the file log; nothing is
                // retried or rethrown.
                if (!response.status.isSuccess()) FileLogger.warn("Diagnostics upload HTTP ${response.status.value}")
            }.onFailure { FileLogger.warn("Diagnostics upload failed", it) }
        }
    }
}
