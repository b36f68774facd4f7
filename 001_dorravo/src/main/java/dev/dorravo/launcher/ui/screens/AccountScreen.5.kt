package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.auth.AuthClient
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.GlowButton
import dev.dorravo.launcher.ui.components.HfIcons
import dev.dorravo.launcher.ui.components.HfLogo
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.theme.HfColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun BoxScope.AccountHeader(strings: AppStrings) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HfLogo(size = 52.dp)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(strings.accountTitle, style = MaterialTheme.typography.titleLarge, color = HfColors.text)
            Text(
                strings.accountNotAuth,
                style = MaterialTheme.typography.bodySmall,
                color = HfColors.textSecondary,
            )
        }
    }
}

@Composable
private fun UsernameLabel(strings: AppStrings) {
    Text(strings.username)
}

// Shown only when there is a hint to display.
@Composable
private fun UsernameHint(hint: String?) {
    if (hint != null) {
        Text(hint, color = HfColors.gold)
    }
}

@Composable
private fun PasswordLabel(strings: AppStrings) {
    Text(strings.password)
}

@Composable
private fun PasswordConfirmLabel(strings: AppStrings) {
    Text(strings.passwordConfirm)
}

@Composable
private fun CaptchaLabel(strings: AppStrings) {
    Text(strings.captchaLabel)
}

@Composable
private fun CaptchaHint(strings: AppStrings) {
    Text(strings.captchaHint)
}

@Composable
private fun RowScope.RegisterButtons(
    strings: AppStrings,
    authClient: AuthClient,
    scope: CoroutineScope,
    service: LauncherService,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    notice: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    captchaToken: MutableState<String>,
    captchaAnswer: MutableState<String>,
    captchaQuestion: MutableState<String>,
    step: MutableState<AuthStep>,
) {
    val registerLabel = if (busy.value) strings.registerBusy else strings.register
    GlowButton(
        text = registerLabel,
        onClick = {
            submitRegistration(
                authClient, strings, scope, message, notice, username, password,
                captchaToken, captchaAnswer, busy, service, captchaQuestion,
            )
        },
        enabled = !busy.value,
        busy = busy.value,
        icon = HfIcons.login,
    )
    GhostButton(
        text = strings.captchaRefresh,
        onClick = {
            scope.launch(
                block = AccountScreenAccountAuthFormsClosure3x2x1x27x2x1x1(
                    busy, service, captchaToken, captchaAnswer, captchaQuestion, strings, message,
                ),
            )
        },
        enabled = !busy.value,
    )
    GhostButton(
        text = strings.back,
        onClick = {
            step.value = AuthStep.RegisterChoice
            accountAuthFormsResetMessages(message, notice)
        },
        enabled = !busy.value,
    )
}
