package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.auth.LauncherAuthException
import dev.dorravo.launcher.ui.i18n.AppStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Helpers that start a Telegram login or registration session and hand it over to the poller.
private fun beginTgLogin(
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    statusMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
    service: LauncherService,
    pollJob: MutableState<Job?>,
    step: MutableState<AuthStep>,
    strings: AppStrings,
) {
    resetMessages(errorMessage, statusMessage)
    scope.launch {
        setLoading(loading, true)
        runCatching { service.startTgSession("login") }
            .onSuccess { session ->
                startTgPoll(scope, pollJob, step, loading, statusMessage, service, strings, errorMessage, session, false)
            }
            .onFailure { e ->
                setLoading(loading, false)
                // Prefer the auth error's own text, then the exception message, then the generic one.
                val msg = when (e) {
                    is LauncherAuthException -> e.userMessage ?: e.message
                    else -> e.message
                } ?: strings.loginError
                setMessage(errorMessage, msg)
            }
    }
}

private fun beginTgRegister(
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    statusMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
    service: LauncherService,
    pollJob: MutableState<Job?>,
    step: MutableState<AuthStep>,
    strings: AppStrings,
    nick: String,
) {
    resetMessages(errorMessage, statusMessage)
    scope.launch {
        setLoading(loading, true)
        runCatching { service.startTgSession("register", nick) }
            .onSuccess { session ->
                startTgPoll(scope, pollJob, step, loading, statusMessage, service, strings, errorMessage, session, true)
            }
            .onFailure { e ->
                setLoading(loading, false)
                val msg = when (e) {
                    is LauncherAuthException -> e.userMessage ?: e.message
                    else -> e.message
                } ?: strings.loginError
                setMessage(errorMessage, msg)
            }
    }
}
