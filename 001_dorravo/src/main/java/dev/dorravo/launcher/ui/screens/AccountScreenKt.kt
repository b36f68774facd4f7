package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.auth.LauncherAuthException
import dev.dorravo.launcher.auth.LauncherCaptchaResponse
import dev.dorravo.launcher.auth.TgSessionResponse
import dev.dorravo.launcher.auth.UsernameRequiredException
import dev.dorravo.launcher.ui.i18n.AppStrings
import kotlin.io.encoding.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.skia.Image

private fun readStep(state: MutableState<AuthStep>): AuthStep = state.value

private fun writeStep(state: MutableState<AuthStep>, value: AuthStep) {
    state.value = value
}

internal fun readLogin(state: MutableState<String>): String = state.value

private fun writeLogin(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readPassword(state: MutableState<String>): String = state.value

internal fun writePassword(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readEmail(state: MutableState<String>): String = state.value

internal fun writeEmail(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readCode(state: MutableState<String>): String = state.value

internal fun writeCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readCaptchaId(state: MutableState<String?>): String? = state.value

private fun writeCaptchaId(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun readCaptchaAnswer(state: MutableState<String>): String = state.value

internal fun writeCaptchaAnswer(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readCaptchaImage(state: MutableState<ImageBitmap?>): ImageBitmap? = state.value

private fun writeCaptchaImage(state: MutableState<ImageBitmap?>, value: ImageBitmap?) {
    state.value = value
}

private fun readStatusMessage(state: MutableState<String>): String = state.value

internal fun writeStatusMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readErrorMessage(state: MutableState<String>): String = state.value

internal fun writeErrorMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

internal fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readPollJob(state: MutableState<Job?>): Job? = state.value

private fun writePollJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

// Fetches a fresh captcha and decodes its PNG into the image state.
internal suspend fun loadCaptcha(
    launcherService: LauncherService,
    captchaId: MutableState<String?>,
    captchaInput: MutableState<String>,
    captchaImage: MutableState<ImageBitmap?>,
    strings: AppStrings,
    errorMessage: MutableState<String>,
) {
    runCatching { launcherService.fetchCaptcha() }
        .onSuccess { response: LauncherCaptchaResponse ->
            writeCaptchaId(captchaId, response.id)
            writeCaptchaAnswer(captchaInput, "")
            val bytes: ByteArray = Base64.decode(response.png)
            val skiaImage: Image = Image.makeFromEncoded(bytes)
            writeCaptchaImage(captchaImage, skiaImage.toComposeImageBitmap())
        }
        .onFailure { error: Throwable ->
            writeCaptchaId(captchaId, null)
            writeCaptchaImage(captchaImage, null)
            writeErrorMessage(
                errorMessage,
                (error as? LauncherAuthException)?.userMessage()
                    ?: error.message
                    ?: strings.loginError,
            )
        }
}

private fun resetMessages(
    errorMessage: MutableState<String>,
    statusMessage: MutableState<String>,
) {
    writeErrorMessage(errorMessage, "")
    writeStatusMessage(statusMessage, "")
}

private fun goHub(
    pollJob: MutableState<Job?>,
    loading: MutableState<Boolean>,
    step: MutableState<AuthStep>,
    errorMessage: MutableState<String>,
    statusMessage: MutableState<String>,
) {
    readPollJob(pollJob)?.cancel()
    writePollJob(pollJob, null)
    writeLoading(loading, false)
    writeStep(step, AuthStep.Hub)
    resetMessages(errorMessage, statusMessage)
}

// Waits in a background job for the Telegram session to complete and updates the form with the outcome.
private fun startTgPoll(
    scope: CoroutineScope,
    pollJob: MutableState<Job?>,
    step: MutableState<AuthStep>,
    loading: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    launcherService: LauncherService,
    strings: AppStrings,
    errorMessage: MutableState<String>,
    tg: TgSessionResponse,
    fromRegister: Boolean,
) {
    readPollJob(pollJob)?.cancel()
    writeStep(step, AuthStep.TgWait(tg, fromRegister))
    writeLoading(loading, true)
    writeStatusMessage(statusMessage, "")
    writePollJob(
        pollJob,
        scope.launch {
            runCatching { launcherService.completeTgSession(tg.code) }
                .onSuccess { account: LauncherAccount ->
                    writeStatusMessage(statusMessage, strings.welcome(account.username))
                    writeLoading(loading, false)
                }
                .onFailure { error: Throwable ->
                    writeLoading(loading, false)
                    if (error is UsernameRequiredException) {
                        writeStep(step, AuthStep.NeedUsername)
                        writeStatusMessage(statusMessage, "")
                        writeErrorMessage(errorMessage, "")
                        return@onFailure
                    }
                    val friendly =
                        (error as? LauncherAuthException)?.userMessage()
                            ?: when {
                                error.message?.contains("timed out", ignoreCase = true) == true ->
                                    strings.telegramLinkTimeout
                                else -> error.message ?: strings.loginError
                            }
                    writeErrorMessage(errorMessage, friendly)
                    writeStep(
                        step,
                        if (fromRegister) AuthStep.RegisterChoice else AuthStep.LoginChoice,
                    )
                }
        },
    )
}
