package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.auth.UsernameCheck
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.GlowButton
import dev.dorravo.launcher.ui.components.HfIcons
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.theme.HfColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// State accessors and helpers of AccountAuthForms used below, declared elsewhere in this file:
//   private fun setStep(state: MutableState<AuthStep>, step: AuthStep)
//   private fun getUsername(state: MutableState<String>): String
//   private fun setUsername(state: MutableState<String>, s: String)
//   private fun getPassword(state: MutableState<String>): String
//   private fun setPassword(state: MutableState<String>, s: String)
//   private fun getRegPassword(state: MutableState<String>): String
//   private fun setRegPassword(state: MutableState<String>, s: String)
//   private fun getRegConfirm(state: MutableState<String>): String
//   private fun setRegConfirm(state: MutableState<String>, s: String)
//   private fun getEmail(state: MutableState<String?>): String?
//   private fun getCaptcha(state: MutableState<String>): String
//   private fun setCaptcha(state: MutableState<String>, s: String)
//   private fun setError(state: MutableState<String>, s: String)
//   private fun isLoading(state: MutableState<Boolean>): Boolean
//   private fun setLoading(state: MutableState<Boolean>, z: Boolean)
//   private fun getJob(state: MutableState<Job?>): Job?
//   private fun resetMessages(state: MutableState<String>, state1: MutableState<String>)
//   beginTgRegister

private fun onUsernameChange(state: MutableState<String>, username: String) { setUsername(state, username) }
private fun onRegisterUsernameSubmit(
    usernameCheck: UsernameCheck,
    strings: AppStrings,
    errorState: MutableState<String>,
    scope: CoroutineScope,
    noticeState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    svc: LauncherService,
    jobState: MutableState<Job?>,
    stepState: MutableState<AuthStep>,
) {
    val username = (usernameCheck as? UsernameCheck.Valid)?.username
    if (username == null) {
        setError(errorState, when (usernameCheck) {
            UsernameCheck.Empty -> strings.usernameRequiredForLink
            UsernameCheck.InvalidFormat -> strings.usernameInvalidFormat
            UsernameCheck.Reserved -> strings.usernameReserved
            is UsernameCheck.Valid -> strings.usernameRequiredForLink
        })
        return
    }
    // Only a valid username starts the Telegram registration.
    beginTgRegister(scope, errorState, noticeState, loadingState, svc, jobState, stepState, strings, username)
}
private fun onTgWaitCancel(
    step: AuthStep,
    jobState: MutableState<Job?>,
    loadingState: MutableState<Boolean>,
    stepState: MutableState<AuthStep>,
    errorState: MutableState<String>,
    noticeState: MutableState<String>,
) {
    // Returns to the choice screen the wait step came from.
    getJob(jobState)?.cancel()
    setLoading(loadingState, false)
    setStep(
        stepState,
        if ((step as AuthStep.TgWait).fromRegister) AuthStep.RegisterChoice else AuthStep.LoginChoice,
    )
    resetMessages(errorState, noticeState)
}
private fun onLoginUsernameChange(state: MutableState<String>, username: String) { setUsername(state, username) }
private fun onPasswordChange(state: MutableState<String>, password: String) { setPassword(state, password) }
private fun onLoginSubmit(
    strings: AppStrings,
    scope: CoroutineScope,
    errorState: MutableState<String>,
    noticeState: MutableState<String>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    svc: LauncherService,
) {
    resetMessages(errorState, noticeState)
    if (getUsername(usernameState).trim().isBlank()) { setError(errorState, strings.usernameRequiredForLink); return }
    if (getPassword(passwordState).isEmpty()) { setError(errorState, strings.passwordRequired); return }
    scope.launch(
        block = AccountScreenAccountAuthFormsClosure3x2x1x15x1x1x1(
            loadingState, svc, usernameState, passwordState, strings, noticeState, errorState,
        ),
    )
}
private fun onRegisterUsernameChange(state: MutableState<String>, username: String) { setUsername(state, username) }
private fun onRegPasswordChange(state: MutableState<String>, password: String) { setRegPassword(state, password) }
private fun onRegConfirmChange(state: MutableState<String>, confirm: String) { setRegConfirm(state, confirm) }
private fun onCaptchaChange(state: MutableState<String>, captcha: String) { setCaptcha(state, captcha) }
private fun onRegisterSubmit(
    usernameCheck: UsernameCheck,
    strings: AppStrings,
    scope: CoroutineScope,
    errorState: MutableState<String>,
    noticeState: MutableState<String>,
    regPasswordState: MutableState<String>,
    regConfirmState: MutableState<String>,
    emailState: MutableState<String?>,
    captchaState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    svc: LauncherService,
    stepState: MutableState<AuthStep>,
) {
    resetMessages(errorState, noticeState)
    val username = (usernameCheck as? UsernameCheck.Valid)?.username
    if (username == null) {
        setError(errorState, when (usernameCheck) {
            UsernameCheck.Empty -> strings.usernameRequiredForLink
            UsernameCheck.InvalidFormat -> strings.usernameInvalidFormat
            UsernameCheck.Reserved -> strings.usernameReserved
            is UsernameCheck.Valid -> strings.usernameRequiredForLink
        })
        return
    }
    if (getRegPassword(regPasswordState) != getRegConfirm(regConfirmState)) { setError(errorState, strings.passwordMismatch); return }
    if (getRegPassword(regPasswordState).isEmpty()) { setError(errorState, strings.passwordRequired); return }
    if (getRegPassword(regPasswordState).length < 8) { setError(errorState, strings.passwordTooShort); return }
    if (getRegPassword(regPasswordState).length > 64) { setError(errorState, strings.passwordTooLong); return }
    // Registration needs both an email and a captcha answer.
    val email = getEmail(emailState)
    if (email.isNullOrBlank() || getCaptcha(captchaState).isBlank()) { setError(errorState, strings.captchaHint); return }
    scope.launch(
        block = AccountScreenAccountAuthFormsClosure3x2x1x27x1x1x1(
            loadingState, svc, username, email, regPasswordState, captchaState, strings,
            regConfirmState, noticeState, errorState, emailState, stepState,
        ),
    )
}

@Composable
private fun usernameLabel(strings: AppStrings) {
    Text(strings.username)
}
@Composable
private fun errorText(msg: String?) {
    if (msg != null) Text(msg, color = HfColors.Gold)
}
@Composable
private fun RowScope.registerActions(
    strings: AppStrings,
    usernameCheck: UsernameCheck,
    scope: CoroutineScope,
    svc: LauncherService,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    noticeState: MutableState<String>,
    jobState: MutableState<Job?>,
    stepState: MutableState<AuthStep>,
) {
    GlowButton(
        strings.continueAction,
        onClick = {
            onRegisterUsernameSubmit(
                usernameCheck, strings, errorState, scope, noticeState, loadingState, svc, jobState, stepState,
            )
        },
        enabled = !isLoading(loadingState),
        loading = isLoading(loadingState),
        icon = HfIcons.Login,
    )
    GhostButton(
        text = strings.back,
        onClick = {
            getJob(jobState)?.cancel()
            setLoading(loadingState, false)
            setStep(stepState, AuthStep.RegisterChoice)
            resetMessages(errorState, noticeState)
        },
        enabled = !isLoading(loadingState),
    )
}

// ── Login: username + password ─────

@Composable
private fun registerUsernameLabel(strings: AppStrings) {
    Text(strings.username)
}
@Composable
private fun registerPasswordLabel(strings: AppStrings) {
    Text(strings.password)
}

@Composable
private fun RowScope.loginActions(
    strings: AppStrings,
    scope: CoroutineScope,
    svc: LauncherService,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    noticeState: MutableState<String>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    stepState: MutableState<AuthStep>,
) {
    GlowButton(
        strings.login,
        onClick = {
            onLoginSubmit(strings, scope, errorState, noticeState, usernameState, passwordState, loadingState, svc)
        },
        enabled = !isLoading(loadingState),
        loading = isLoading(loadingState),
        icon = HfIcons.Login,
    )
    GhostButton(
        text = strings.back,
        onClick = {
            setStep(stepState, AuthStep.LoginChoice)
            resetMessages(errorState, noticeState)
        },
        enabled = !isLoading(loadingState),
    )
}
