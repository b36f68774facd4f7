package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.auth.LauncherAuthException
import dev.dorravo.launcher.ui.i18n.AppStrings
import kotlinx.coroutines.CoroutineScope

/**
 * Logs in with the entered username and password and reports the outcome.
 */
internal class AccountScreenAccountAuthFormsClosure3x2x1x15x1x1x1(
    private val loading: MutableState<Boolean>,
    private val service: LauncherService,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val strings: AppStrings,
    private val statusMessage: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loading.value = true
        val result = runCatching {
            service.loginWithPassword(username.value, password.value)
        }
        result.onSuccess { account ->
            password.value = ""
            statusMessage.value = strings.welcome(account.username)
        }.onFailure { error ->
            errorMessage.value =
                (error as? LauncherAuthException)?.userMessage ?: error.message ?: strings.loginError
        }
        loading.value = false
    }
}
