package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.auth.LauncherAuthException
import dev.dorravo.launcher.ui.i18n.AppStrings
import kotlinx.coroutines.CoroutineScope

/**
 * Registers a new account; on failure shows the error and fetches a fresh captcha.
 */
internal class AccountScreenAccountAuthFormsClosure3x2x1x27x1x1x1(
    private val loading: MutableState<Boolean>,
    private val service: LauncherService,
    private val nick: String,
    private val id: String,
    private val registerPassword: MutableState<String>,
    private val captchaAnswer: MutableState<String>,
    private val strings: AppStrings,
    private val registerPasswordConfirm: MutableState<String>,
    private val statusMessage: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
    private val captchaId: MutableState<String?>,
    private val captchaBitmap: MutableState<ImageBitmap?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loading.value = true
        val result = runCatching {
            service.registerWithPassword(
                nick,
                registerPassword.value,
                id,
                captchaAnswer.value,
            )
        }
        result.onSuccess { account ->
            registerPassword.value = ""
            registerPasswordConfirm.value = ""
            captchaAnswer.value = ""
            statusMessage.value = strings.welcome(account.username)
        }.onFailure { error ->
            errorMessage.value =
                (error as? LauncherAuthException)?.userMessage ?: error.message ?: strings.loginError
            loadCaptcha(service, captchaId, captchaAnswer, captchaBitmap, strings, errorMessage)
        }
        loading.value = false
    }
}
