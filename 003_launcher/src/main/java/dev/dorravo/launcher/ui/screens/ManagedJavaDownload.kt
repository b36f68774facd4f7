/*
 * Installs a managed Java runtime for one major version and sets downloadingMajor to that major
 * while it runs. On success it re-reads statuses, and it reports any failure the error filter does
 * not ignore to the service.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.errors.ErrorFilter
import dev.dorravo.launcher.java.JavaMajorStatus
import kotlinx.coroutines.CoroutineScope

/**
 * Install a Java runtime. Refresh statuses afterwards so the rows reflect the
 * new state.
 */
internal class ManagedJavaDownload(
    private val status: JavaMajorStatus,
    private val downloadingMajor: MutableState<Int?>,
    private val service: LauncherService,
    private val statuses: MutableState<List<JavaMajorStatus>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        downloadingMajor.value = status.major
        runCatching { service.downloadManagedJava(status.major) }
            .onSuccess { refresh(service, statuses) }
            .onFailure { if (!ErrorFilter.isIgnorable(it)) service.reportError("Java ${status.major}", it) }
        // Reached after both success and failure because runCatching holds any exception from the
        // download, so the row stops showing progress either way.
        downloadingMajor.value = null
    }
}
